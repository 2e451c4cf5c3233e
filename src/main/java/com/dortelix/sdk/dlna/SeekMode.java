/*
 * Units for an AVTransport Seek; SeekRequest sends the constant's name as the Unit.
 */
package com.dortelix.sdk.dlna;

/** AVTransport Seek units. */
public enum SeekMode {
    TRACK_NR, ABS_TIME, REL_TIME, ABS_COUNT, REL_COUNT, CHANNEL_FREQ, TAPE_INDEX, FRAME
}
