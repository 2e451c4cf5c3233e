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

    public void stop() { done = true; }
    public void pause() { done = true; }
    public void resume() { done = true; }
    public void refresh() { done = true; }
    public void cancel() { cancelled = true; }
    public void abort() { cancelled = true; }
    public void pausePolling() { done = true; }
    public void resumePolling() { done = true; }
    public void stopPolling() { done = true; }

    public void onPlay() { }
    public void onComplete() { done = true; }
    /** After a reset the sequence resumes. */
    public void onReset() { resume(); }
    /** After a stop the sequence goes on from stop(). */
    public void onStop() { stop(); }
    public void onSeekFinished() { done = true; }
    /** A volume change is followed by reading the mute state back (refresh). */
    public void onVolumeChanged() { refresh(); }
    public void onMuteRead() { done = true; }
    public void onMuteChanged() { done = true; }
}
