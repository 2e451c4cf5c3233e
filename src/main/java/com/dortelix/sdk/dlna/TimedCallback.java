package com.dortelix.sdk.dlna;

/**
 * Single-method callback taking a dispatch target, a time and extra data.
 */
interface TimedCallback 
{
	public void dispatch (DispatchTarget callback, long time, Billing extra);
}
