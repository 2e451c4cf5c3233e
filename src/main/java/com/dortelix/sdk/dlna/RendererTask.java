package com.dortelix.sdk.dlna;

/**
 * A command for the dispatcher (TaskManager): start() runs run() on a new thread; done, failed or the
 * timeout end it. The hooks and callbacks chain the steps of a command; subclasses override them.
 */
public abstract class RendererTask implements Runnable {
    public volatile boolean done = false;
    public volatile boolean failed = false;
    public volatile boolean cancelled = false;
    /** Milliseconds TaskManager waits before it ends the task as timed out. */
    public long timeout = 30000L;

    public final void start() {
        new Thread(this, "Task | " + toString()).start();
    }

    @Override
    public abstract void run();

    public void afterStop() { done = true; }
    public void onTransportUriSet() { done = true; }
    public void afterReset() { done = true; }
    public void afterVolumeChange() { done = true; }
    public void cancel() { cancelled = true; }
    public void abort() { cancelled = true; }
    public void onPositionInfo() { done = true; }
    public void onTransportInfo() { done = true; }
    public void stopPolling() { done = true; }

    public void onPlay() { }
    public void onComplete() { done = true; }
    /** After a reset the sequence resumes. */
    public void onReset() { afterReset(); }
    /** After a stop the sequence goes on from afterStop(). */
    public void onStop() { afterStop(); }
    public void onSeekFinished() { done = true; }
    /** A volume change is followed by reading the mute state back (afterVolumeChange). */
    public void onVolumeChanged() { afterVolumeChange(); }
    public void onMuteRead() { done = true; }
    public void onMuteChanged() { done = true; }
}
