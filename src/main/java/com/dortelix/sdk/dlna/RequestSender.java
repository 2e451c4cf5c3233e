package com.dortelix.sdk.dlna;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends one directory request (DirectoryClient.callService). The flag is DirectoryClient's (always
 * true) and changes nothing. No retries here: the callers retry (the key check every 5 s, a
 * renderer's session on the next search).
 */
public class RequestSender {
    public RegistrationResponse<PropertyBag, DirectoryClient.Status> send(PropertyBag request, String serviceName,
            AtomicBoolean cancel) {
        return DirectoryClient.callService(request, serviceName);
    }
}
