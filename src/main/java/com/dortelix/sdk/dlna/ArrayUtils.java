package com.dortelix.sdk.dlna;

/** Small helpers: joining string values, and the switch that keeps the control point's receiver off. */
public final class ArrayUtils {
    /** When true, DlnaController does not register the connectivity receiver (set where no broadcasts come). */
    public static boolean skipReceiver = false;

    private ArrayUtils() {}

    /** Joins with commas, the form StringListValue.parse reads back. */
    public static String join(String[] values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(values[i]);
        }
        return text.toString();
    }
}
