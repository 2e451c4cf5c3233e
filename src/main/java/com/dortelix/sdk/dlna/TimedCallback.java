package com.dortelix.sdk.dlna;

/**
 * Single-method callback taking a dispatch target, a time and extra data.
 */
interface TimedCallback 
{
	public void dispatch (DispatchTarget callback, long time, Extra extra);

	/** What a dispatch is aimed at. */
	interface DispatchTarget {}

	/** Extra data a dispatch carries. */
	interface Extra {}
}
