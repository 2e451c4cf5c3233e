package com.dortelix.sdk.dlna;

/** The running control point, as handed to its network handler so that can search again. */
public class Session {
    public final ControlPoint controlPoint;

    public Session(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }
}
