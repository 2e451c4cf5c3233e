package com.dortelix.sdk.dlna;

/**
 * Supporting task which handles a volume change taking async behavior into consideration.
 */
public final class Mute extends RendererTask {
  private long delay;

  public Mute(long delay) {
    this.delay = delay;
  }

  @Override
  public final void run() {
    try {
      if (BRecv.getDeviceSelected()) {
        done = true;
        return;
      }

      Pause.changeVolume(delay, 5, this);
    } catch (NullPointerException e) {
      failed = true;
    }
  }

  @Override
  public final void refresh() {
    Pause.getMute(5, this);
  }
  
  @Override
  public final void cancel() {
    done = true;
  }

  @Override
  public final String toString() {
    return "ChangeVolume";
  }
}
