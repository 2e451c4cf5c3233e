package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.impl.DNSOutgoing;

public abstract class QueryTask extends DnsService {
    private static Logger logger = Logger.getLogger(QueryTask.class.getName());

    private int             runCount = 0;

    public QueryTask(JmdnsBrowser browser) {
        super( browser);
    }

    @Override
    public String toString() {
        return super.toString() + " count: " + runCount;
    }

    /**
     * @param timer
     */
    public final void scheduleOn( Timer timer) {
        if (!browser.isClosing() && !browser.isClosed()) {
            // The first run is after 225 ms, then every 225 ms. Nothing is scheduled once the
            // browser is closing or closed.
            timer.schedule( this, 225, 225);
        }
    }

    @Override
    public void run() {
        try {
            if (browser.isClosing() || browser.isClosed()) {
                cancel();
                return;
            }
            // Runs 0 to 2 each send a query, so at most three go out about 225 ms apart; the
            // fourth run cancels the task.
            if (runCount++ < 3) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(describe() + ".run() JmDNS " + getDescription());
                }
                DNSOutgoing out = this.addQuestions( new DNSOutgoing( 0));
                // Known answers are added only when the browser is ready, and an empty message
                // is never sent.
                if (browser.isReady()) {
                    out = this.addKnownAnswers( out);
                }
                if (!out.isEmpty()) {
                    browser.send(out);
                }
            } else {
                this.cancel();
                return;
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, describe() + ".run() exception ", e);
            browser.recover();
        }
    }

    /**
     * Add the questions to the query.
     * 
     * @param out
     * @return outgoing
     * @throws IOException
     */
    abstract protected DNSOutgoing addQuestions( DNSOutgoing out) throws IOException;

    /**
     * Add known answers to the query.
     * 
     * @param out
     * @return outgoing
     * @throws IOException
     */
    abstract protected DNSOutgoing addKnownAnswers( DNSOutgoing out) throws IOException;

    abstract protected String getDescription();
}
