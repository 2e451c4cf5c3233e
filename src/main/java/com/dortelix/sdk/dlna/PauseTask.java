/*
 * Toggles playback on whichever renderer is active: a selected device goes through AirPlay,
 * otherwise DLNA, and a NullPointerException marks the task failed.
 */
package com.dortelix.sdk.dlna;

public final class PauseTask extends RendererTask {

    @Override
    public final void run() {
        try {
            // Playing maps to pause and every other state to resume or play, so repeated runs
            // alternate.
            if (BRecv.getDeviceSelected()) {
                if (AirPlay.getPlayState() == AirPlay.PlayState.PLAYING) {
                    AirPlay.setPaused(true, 5, this);
                } else {
                    AirPlay.setPaused(false, 5, this);
                }
            } else {
                if (BRecv.getTransportState() == TransportState.PLAYING) {
                    DlnaController.pause(5, this);
                } else {
                    DlnaController.play(5, this);
                }
            }
        } catch (NullPointerException npe) {
            failed = true;
        }
    }

    @Override
    public final String toString() {
        return "Pause";
    }

    @Override
    public final void cancel() {
        cancelled = true;
    }
}
