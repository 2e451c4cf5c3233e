package com.dorsaria.cinematix.event;

/**
 * Posted on the default EventBus when a caption is chosen: index is the caption's index, or
 * DemoPlayer.TRACK_DISABLED for "Off".
 */
public class SubtitleEvent {
    public int index;

    public SubtitleEvent(int index) {
        this.index = index;
    }
}
