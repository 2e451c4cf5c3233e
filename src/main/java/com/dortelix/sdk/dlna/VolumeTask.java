/*
 * Sets the volume on the selected DLNA renderer, then asks for the mute state once the change
 * reports back.
 */
package com.dortelix.sdk.dlna;

/**
 * Supporting task which handles a volume change taking async behavior into consideration.
 */
public final class VolumeTask extends RendererTask {
  private long volume;

  public VolumeTask(long volume) {
    this.volume = volume;
  }

  @Override
  public final void run() {
    try {
      // When this flag is true, nothing is sent and the task ends as done. A null flag throws on
      // unboxing and is caught as failed.
      if (BRecv.getDeviceSelected()) {
        done = true;
        return;
      }

      DlnaController.changeVolume(volume, 5, this);
    } catch (NullPointerException e) {
      failed = true;
    }
  }

  @Override
  public final void afterVolumeChange() {
    // Runs as the follow-up to changeVolume and uses the same code 5.
    DlnaController.getMute(5, this);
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
