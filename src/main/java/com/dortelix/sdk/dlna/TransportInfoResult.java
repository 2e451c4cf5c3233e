/*
 * Reads CurrentTransportState and CurrentTransportStatus from a GetTransportInfo response into the
 * two enums.
 */
package com.dortelix.sdk.dlna;

/** GetTransportInfo's answer: the transport state and status. */
public class TransportInfoResult {
    public final TransportState transportState;
    public final TransportStatus transportStatus;

    public TransportInfoResult(Response response) {
        String state = response.get("CurrentTransportState");
        String status = response.get("CurrentTransportStatus");
        // A missing field stays null, and an unrecognised value becomes CUSTOM: "FOO" gives CUSTOM
        // with getCustomValue() returning "FOO".
        this.transportState = state == null ? null : TransportState.valueOrCustomOf(state);
        this.transportStatus = status == null ? null : TransportStatus.valueOrCustomOf(status);
    }
}
