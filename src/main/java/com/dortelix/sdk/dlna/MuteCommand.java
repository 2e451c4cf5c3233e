package com.dortelix.sdk.dlna;

/** A mute command: what Pause.mute reports to (onMuteChanged) once the renderer applied it. */
public abstract class MuteCommand extends RendererTask {
}
