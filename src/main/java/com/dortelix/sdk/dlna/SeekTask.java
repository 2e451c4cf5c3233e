package com.dortelix.sdk.dlna;

public final class SeekTask extends RendererTask
{
  private String path;

  public SeekTask(String paramString)
  {
    this.path = paramString;
  }

  @Override
  public final void run()
  {
    try
    {
      // The stored string is parsed as a time for a selected device and passed unparsed to Pause
      // otherwise. Null state errors fail the task.
      if (BRecv.getDeviceSelected())
        Device.seek(MediaUtils.parseTime(this.path), 5, this);
      else
        Pause.seekTo(this.path, this);
    }
    catch (NullPointerException localNullPointerException)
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
