package com.dortelix.sdk.dlna;

import java.util.concurrent.ConcurrentHashMap;

/** Keeps one Logger per name under a root logger whose level the others inherit. */
public enum LoggerRepository {
    INSTANCE;

    private final Logger root = new Logger("root", null);
    private final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    public Logger getRootLogger() {
        return root;
    }

    public Logger getLogger(String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            loggers.putIfAbsent(name, new Logger(name, root));
            logger = loggers.get(name);
        }
        return logger;
    }
}
