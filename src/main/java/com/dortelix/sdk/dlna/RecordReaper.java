package com.dortelix.sdk.dlna;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Reaper periodically removes stale DNS records from the cache.
 */
public class RecordReaper extends DnsService {
    private static Logger log = Logger.getLogger(RecordReaper.class.getName());

    public RecordReaper(JmdnsBrowser browser) {
        super(browser);
    }

    @Override
    public final String describe() { 
    	return "RecordReaper(" + (this.browser != null ? this.browser.getName() : "") + ")";
    }
    
    public final void scheduleOn(Timer timer) {
    	// First run after 10 seconds, then every 10 seconds; nothing is scheduled once the browser
    	// is closing or closed.
    	if (!this.browser.isClosing() && !this.browser.isClosed()) timer.schedule(this, 10000L, 10000L);    	
    }

    @Override
    public void run() {
        // Checked again on each run because the browser can close after scheduling.
        if (!(this.browser.isClosing() || this.browser.isClosed())){
        	if (log.isLoggable(Level.FINEST)) {
            	log.finest(this.describe()+".run() JmDNS reaping cache");    		
        	}
        	this.browser.reapCache();
        }
    }

}
