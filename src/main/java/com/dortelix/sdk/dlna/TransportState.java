package com.dortelix.sdk.dlna;

/** AVTransport TransportState, spelled as UPnP spells it; CUSTOM keeps a value UPnP does not name. */
public enum TransportState {
    STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, PAUSED_RECORDING, RECORDING, NO_MEDIA_PRESENT, CUSTOM;

    private String customValue = null;

    public String getCustomValue() {
        return customValue;
    }

    /** The state for a value a renderer sent; an unknown value gives CUSTOM holding it. */
    public static TransportState valueOrCustomOf(String value) {
        for (TransportState state : values()) {
            if (state != CUSTOM && state.name().equals(value)) {
                return state;
            }
        }
        CUSTOM.customValue = value;
        return CUSTOM;
    }
}
