package com.dortelix.sdk.dlna;

import java.util.concurrent.ConcurrentHashMap;

/** Keeps one Logger2 per name under a root logger whose level the others inherit. */
public enum LoggerRepository {
    INSTANCE;

    private final Logger2 root = new Logger2("root", null);
    private final ConcurrentHashMap<String, Logger2> loggers = new ConcurrentHashMap<String, Logger2>();

    public Logger2 getRootLogger() {
        return root;
    }

    public Logger2 getLogger(String name) {
        Logger2 logger = loggers.get(name);
        if (logger == null) {
            loggers.putIfAbsent(name, new Logger2(name, root));
            logger = loggers.get(name);
        }
        return logger;
    }
}
