package com.dortelix.sdk.dlna;

import java.util.EventListener;

/**
 * Callbacks for mDNS services being added, removed and resolved; each receives the event.
 */
public interface MdnsServiceListener extends EventListener {
	public void serviceAdded(MdnsServiceEvent event);

	public void serviceRemoved(MdnsServiceEvent event);

	public void serviceResolved(MdnsServiceEvent event);
}
