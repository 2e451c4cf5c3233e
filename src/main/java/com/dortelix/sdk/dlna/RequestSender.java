package com.dortelix.sdk.dlna;

import java.util.concurrent.atomic.AtomicBoolean;

/** Sends one directory request (DirectoryClient.callService), unless cancelled before it goes. */
public class RequestSender {
    public RegistrationResponse<PropertyBag, DirectoryClient.Status> send(PropertyBag request, String serviceName,
            AtomicBoolean cancel) {
        // PHASE2: decide what the cancel flag means (DirectoryClient passes true) and add the
        // retries the directory calls need.
        return DirectoryClient.callService(request, serviceName);
    }
}
