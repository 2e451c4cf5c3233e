package com.dortelix.sdk.dlna;

/** A mute command: what DlnaController.mute reports to (onMuteChanged) once the renderer applied it. */
public abstract class MuteCommand extends RendererTask {
}
