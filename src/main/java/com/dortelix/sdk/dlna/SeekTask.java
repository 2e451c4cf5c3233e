package com.dortelix.sdk.dlna;

public final class SeekTask extends RendererTask
{
  private String time;

  public SeekTask(String time)
  {
    this.time = time;
  }

  @Override
  public final void run()
  {
    try
    {
      // The stored string is parsed as a time for a selected device and passed unparsed to DlnaController
      // otherwise. Null state errors fail the task.
      if (BRecv.getDeviceSelected())
        AirPlay.seek(MediaUtils.parseTime(this.time), 5, this);
      else
        DlnaController.seekTo(this.time, this);
    }
    catch (NullPointerException e)
    {
      failed = true;
    }
  }

  @Override
  public final void abort()
  {
    this.cancelled = true;
  }

  @Override
  public final String toString()
  {
    return "Seek";
  }
}
