package com.dortelix.sdk.dlna;

/** Log levels, most severe first; AndroidLogger maps ordinals 1-2 to error, 3 warn, 4 info, 5-6 debug. */
public enum LogLevel {
    OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE
}
