package com.dortelix.sdk.dlna;

/** The device search's progress indicator: the chooser sets a callback that ends its spinner. */
public final class SearchProgress {
    private static Runnable onFinish = null;

    private SearchProgress() {}

    public static void setOnFinish(Runnable callback) {
        onFinish = callback;
    }

    /** Ends the indicator; throws NullPointerException when none is shown (callers ignore it). */
    public static void finish() {
        onFinish.run();
    }

    public static void stop() {
        onFinish = null;
    }
}
