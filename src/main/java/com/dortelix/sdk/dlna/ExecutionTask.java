package com.dortelix.sdk.dlna;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SOAP action sent to one service of a renderer (InstanceID 0 and the given in arguments, in
 * order); the control point runs it and it answers onSuccess or onError.
 */
public abstract class ExecutionTask implements Runnable {
    protected final ServiceRef service;
    protected final String actionName;
    protected final Map<String, String> arguments = new LinkedHashMap<String, String>();

    protected ExecutionTask(ServiceRef service, String action) {
        this.service = service;
        this.actionName = action;
        arguments.put("InstanceID", "0");
    }

    @Override
    public void run() {
        // PHASE2: POST the SOAP envelope for actionName/arguments to service.controlUrl with
        // SOAPACTION "<service urn>#<action>"; on HTTP 200 put the reply's out arguments in a
        // Response and call onSuccess, otherwise onError with the fault's code and description.
        onError(null, "request not sent: " + actionName);
    }

    public void onSuccess(Response response) {
    }

    public abstract void onError(ErrorResponse error, String reason);
}
