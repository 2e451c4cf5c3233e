package com.dortelix.sdk.dlna;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.impl.JmDNSImpl;

/**
 * The Reaper periodically removes stale DNS records from the cache.
 */
public class RecordReaper extends DnsService {
    private static Logger log = Logger.getLogger(RecordReaper.class.getName());

    public RecordReaper(JmDNSImpl jmdns) {
        super(jmdns);
    }

    @Override
    public final String describe() { 
    	return "RecordReaper(" + (this.jmdns != null ? this.jmdns.getName() : "") + ")";
    }
    
    public final void scheduleOn(Timer timer) {
    	// First run after 10 seconds, then every 10 seconds; nothing is scheduled once jmdns
    	// is closing or closed.
    	if (!this.jmdns.isClosing() && !this.jmdns.isClosed()) timer.schedule(this, 10000L, 10000L);    	
    }

    @Override
    public void run() {
        // Checked again on each run because jmdns can close after scheduling.
        if (!(this.jmdns.isClosing() || this.jmdns.isClosed())){
        	if (log.isLoggable(Level.FINEST)) {
            	log.finest(this.describe()+".run() JmDNS reaping cache");    		
        	}
        	this.jmdns.cleanCache();
        }
    }

}
