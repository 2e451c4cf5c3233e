package com.dortelix.sdk.dlna;

public final class MuteTask
		extends MuteCommand
{
	private boolean muted;

	public MuteTask(final boolean muted)
	{
		this.muted = muted;
	}

	@Override
	public final void run()
	{
		// A NullPointerException fails the task, so the task manager ends it at once.
		try
		{
			if (BRecv.getDeviceSelected())
			{
				this.done = true;
			}
			else
			{
				DlnaController.mute(this.muted, 5, this);
			}
		}
		catch (NullPointerException ex)
		{
			this.failed = true;
		}
	}

	@Override
	public final void cancel()
	{
		this.done = true;
	}

	@Override
	public final String toString()
	{
		return "Mute";
	}
}
