package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.JmDNSImpl;

public abstract class QueryTask extends DnsService {
    private static Logger logger = Logger.getLogger(QueryTask.class.getName());

    private int             runCount = 0;

    public QueryTask(JmDNSImpl jmdns) {
        super( jmdns);
    }

    @Override
    public String toString() {
        return super.toString() + " count: " + runCount;
    }

    /**
     * @param timer
     */
    public final void scheduleOn( Timer timer) {
        if (!jmdns.isClosing() && !jmdns.isClosed()) {
            // The first run is after 225 ms, then every 225 ms. Nothing is scheduled once the
            // jmdns is closing or closed.
            timer.schedule( this, 225, 225);
        }
    }

    @Override
    public void run() {
        try {
            if (jmdns.isClosing() || jmdns.isClosed()) {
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
                // Known answers are added only once jmdns has announced itself, and an empty message
                // is never sent.
                if (jmdns.isAnnounced()) {
                    out = this.addKnownAnswers( out);
                }
                if (!out.isEmpty()) {
                    jmdns.send(out);
                }
            } else {
                this.cancel();
                return;
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, describe() + ".run() exception ", e);
            jmdns.recover();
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
