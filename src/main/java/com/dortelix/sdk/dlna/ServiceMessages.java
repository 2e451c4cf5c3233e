package com.dortelix.sdk.dlna;

/** What a client (ZappoTVController2/PlaybackController) asks the service; Message.what is the ordinal. */
public final class ServiceMessages {
    private ServiceMessages() {}

    public enum OutboundMessage {
        MSG_RENDERER_SELECT, MSG_RENDERER_RESCAN, MSG_UPDATE_RENDERER_REGISTRATION_STATUS,
        MSG_PLAYBACK_WATCH, MSG_PLAYBACK_TEST, MSG_PLAYBACK_PLAY, MSG_PLAYBACK_STOP, MSG_PLAYBACK_PAUSE,
        MSG_PLAYBACK_PREV, MSG_PLAYBACK_NEXT, MSG_PLAYBACK_SEEK, MSG_PLAYBACK_SET_VOLUME,
        MSG_PLAYBACK_SET_MUTE, MSG_PLAYBACK_SET_MODE;

        /** The message with that ordinal, or null. */
        public static OutboundMessage fromOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }
    }
}
