package com.dortelix.sdk.dlna;

public final class PollTask extends RendererTask {

	private boolean useMediaInfoMetadata;

	@Override
	public final void onPositionInfo() {
		DlnaController.getTransportInfo(0, this);
	}

	@Override
	public final void onTransportInfo() {
		if (this.useMediaInfoMetadata) {
			DlnaController.getMediaInfo(0, this);
		} else {
			done = true;
		}
	}

	@Override
	public final void stopPolling() {
		done = true;
	}

	@Override
	public final void run() {
		// Catches any NullPointerException, including one from unboxing a null selection flag, and
		// fails this round, so it is just skipped.
		try {
			if (BRecv.getDeviceSelected()) {
				AirPlay.poll(0, this);
			} else {
				// Read again on every run, so onTransportInfo branches on the latest value.
				this.useMediaInfoMetadata = RendererProfiles.isFlagSet("UseGetMediaInfoMetadata");
				DlnaController.getPositionInfo(0, this);
			}
		} catch (NullPointerException e) {
			// device selection may not be known yet
			failed = true;
		}
	}

	@Override
	public final String toString() {
		return "Poll";
	}
}
