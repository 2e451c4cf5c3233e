package com.dortelix.sdk.dlna;

/** Entry point for loggers by name (see XmlUtils.getLogger). */
public final class LoggerFactory {
    private LoggerFactory() {}

    /** The repository is built on first use, so there is nothing to set up here. */
    public static void init() {
    }

    public static Logger getLogger(String name) {
        return LoggerRepository.INSTANCE.getLogger(name);
    }
}
