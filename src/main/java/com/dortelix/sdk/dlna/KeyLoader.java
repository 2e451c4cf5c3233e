package com.dortelix.sdk.dlna;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** The developer's public key (Base64 X.509, RSA) and what a registration allowed without billing does. */
public final class KeyLoader {
    private KeyLoader() {}

    public static PublicKey load(String key) throws InvalidKeyException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Codec.decode(key)));
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid public key", e);
        }
    }

    public static void logMessage(String message) {
        XmlUtils.getLogger(KeyLoader.class).info("Public key: " + message);
    }

    /** Registers the renderer with the directory server; its answer decides the outcome. */
    public static void allowRegistration(RendererRegistration.RegistrationTask task) {
        RegistrationTask registration = (RegistrationTask) task;
        // The client knows the renderer by its name only (AudioControl has no maker or model).
        task.registerRenderer(registration.udn, registration.name, registration.name);
    }
}
