package com.dortelix.sdk.dlna;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Base timer task for DNS work. When a record does not fit into an outgoing
 * message, the message is sent as truncated and the record is written into a
 * fresh one.
 */
public abstract class DnsService extends TimerTask {

    /**
     * Shared instance used to send full messages and, in subclasses, to check closing state.
     */
    public final ConnectionImpl cache;

    public DnsService(ConnectionImpl jmDNSImpl) {
        super();
        this.cache = jmDNSImpl;
    }

    @Override
    public String toString() {
        return describe();
    }

    public abstract String describe();

    /**
     * Write a question record.
     */
    public final DnsOutgoing writeQuestion(DnsOutgoing out, DnsQuestion rec) throws IOException {
        // Callers must keep writing to the returned message, which differs from out whenever a
        // record did not fit.
        DnsOutgoing newOut = out;
        try {
            newOut.addQuestion(rec);
        } catch (IOException e) {
            // Flags, multicast and id are read before the sent message is changed, so the
            // replacement starts from the original values.
            int flags = newOut.flags;
            boolean multicast = newOut.multicast;
            int id = newOut.getId();
            int currentId = newOut.getCurrentId();

            // 0x200 marks the message as truncated
            newOut.flags = flags | 0x200;
            // The message being sent takes the current id, while the replacement keeps the id from
            // getId().
            newOut.id = currentId;
            cache.send(newOut);

            // The replacement gets the flags without the truncation bit, so only the message
            // already sent is marked truncated.
            newOut = new DnsOutgoing(flags, multicast, id);

            // If the record does not fit even into the empty replacement, this second IOException
            // reaches the caller.
            newOut.addQuestion(rec);
        }
        return newOut;
    }

    /**
     * Write a DNS record.
     */
    public final DnsOutgoing writeAnswer(DnsOutgoing out, DnsRecord rec, SourceAddress from) throws IOException {
        DnsOutgoing newOut = out;
        try {
            newOut.addAnswer(rec, from);
        } catch (IOException e) {
            int flags = newOut.flags;
            boolean multicast = newOut.multicast;
            int id = newOut.getId();
            int currentId = newOut.getCurrentId();

            newOut.flags = flags | 0x200;
            newOut.id = currentId;
            cache.send(newOut);

            newOut = new DnsOutgoing(flags, multicast, id);

            newOut.addAnswer(rec, from);
        }
        return newOut;
    }

    /**
     * Write a DNS record.
     */
    public final DnsOutgoing writeAnswerWithTtl(DnsOutgoing out, SourceAddress address, long ttl) throws IOException {
        DnsOutgoing newOut = out;
        try {
        	newOut.addAnswerWithTtl(address, ttl);
        } catch (IOException e) {
            int flags = newOut.flags;
            boolean multicast = newOut.multicast;
            int id = newOut.getId();
            int currentId = newOut.getCurrentId();

            newOut.flags = flags | 0x200;
            newOut.id = currentId;
            cache.send(newOut);

            newOut = new DnsOutgoing(flags, multicast, id);

            newOut.addAnswerWithTtl(address, ttl);
        }
        return newOut;
    }

    public final DnsOutgoing writeService(DnsOutgoing out, SourceAddress address) throws IOException {
        DnsOutgoing newOut = out;
        try {
        	newOut.addService(address);
        } catch (IOException e) {
            int flags = newOut.flags;
            boolean multicast = newOut.multicast;
            int id = newOut.getId();
            int currentId = newOut.getCurrentId();

            newOut.flags = flags | 0x200;
            newOut.id = currentId;
            cache.send(newOut);

            newOut = new DnsOutgoing(flags, multicast, id);

            newOut.addService(address);
        }
        return newOut;
    }

}
