package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class QueryTask extends DnsService {
    private static Logger logger = XmlUtils.getLogger(QueryTask.class.getName());

    private int             runCount = 0;

    public QueryTask(ConnectionImpl app) {
        super( app);
    }

    @Override
    public String toString() {
        return super.toString() + " count: " + runCount;
    }

    /**
     * @param timer
     */
    public final void scheduleOn( Timer timer) {
        if (!connection.isClosing() && !connection.isClosed()) {
            // The first run is after 225 ms, then every 225 ms. Nothing is scheduled once the
            // connection is closing or closed.
            timer.schedule( this, 225, 225);
        }
    }

    @Override
    public void run() {
        try {
            if (connection.isClosing() || connection.isClosed()) {
                cancel();
                return;
            }
            // Runs 0 to 2 each send a query, so at most three go out about 225 ms apart; the
            // fourth run cancels the task.
            if (runCount++ < 3) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(getName() + ".run() JmDNS " + getDescription());
                }
                DnsOutgoing out = this.addQuestions( new DnsOutgoing( 0));
                // Known answers are added only when the connection is ready, and an empty message
                // is never sent.
                if (connection.isReady()) {
                    out = this.addKnownAnswers( out);
                }
                if (!out.isEmpty()) {
                    connection.send(out);
                }
            } else {
                this.cancel();
                return;
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, getName() + ".run() exception ", e);
            connection.recover();
        }
    }

    /**
     * Add the questions to the query.
     * 
     * @param out
     * @return outgoing
     * @throws IOException
     */
    abstract protected DnsOutgoing addQuestions( DnsOutgoing out) throws IOException;

    /**
     * Add known answers to the query.
     * 
     * @param out
     * @return outgoing
     * @throws IOException
     */
    abstract protected DnsOutgoing addKnownAnswers( DnsOutgoing out) throws IOException;

    abstract protected String getDescription();
}
