package com.dortelix.sdk.dlna;

/** AVTransport TransportStatus; ERROR_OCCURED stands for UPnP's "ERROR_OCCURRED". */
public enum TransportStatus {
    OK("OK"), ERROR_OCCURED("ERROR_OCCURRED"), CUSTOM(null);

    private final String value;
    private String customValue = null;

    TransportStatus(String value) {
        this.value = value;
    }

    public String getCustomValue() {
        return customValue;
    }

    /** The status for a value a renderer sent; an unknown value gives CUSTOM holding it. */
    public static TransportStatus valueOrCustomOf(String value) {
        for (TransportStatus status : values()) {
            if (status.value != null && status.value.equals(value)) {
                return status;
            }
        }
        CUSTOM.customValue = value;
        return CUSTOM;
    }
}
