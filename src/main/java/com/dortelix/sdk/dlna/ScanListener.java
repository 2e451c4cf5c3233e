package com.dortelix.sdk.dlna;

import java.util.EventListener;

/**
 * Callbacks for a scan's lifecycle; each receives the Scan that raised it.
 */
public interface ScanListener extends EventListener {
	public void onScanStarted(Scan scanner);

	public void onScanFinished(Scan scanner);

	public void onScanFailed(Scan scanner);
}
