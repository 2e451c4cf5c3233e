package com.dortelix.sdk.dlna;

import java.io.IOException;

import javax.jmdns.impl.DNSIncoming;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSQuestion;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.JmDNSImpl;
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
    public final JmDNSImpl jmdns;

    public DnsService(JmDNSImpl jmdns) {
        super();
        this.jmdns = jmdns;
    }

    @Override
    public String toString() {
        return describe();
    }

    public abstract String describe();

    /**
     * Write a question record.
     */
    public final DNSOutgoing writeQuestion(DNSOutgoing out, DNSQuestion rec) throws IOException {
        // Callers must keep writing to the returned message, which differs from out whenever a
        // record did not fit.
        DNSOutgoing newOut = out;
        try {
            newOut.addQuestion(rec);
        } catch (IOException e) {
            // Flags, multicast and id are read before the sent message is changed, so the
            // replacement starts from the original values.
            int flags = newOut.getFlags();
            boolean multicast = newOut.isMulticast();
            int currentId = newOut.getId();

            // 0x200 marks the message as truncated
            newOut.setFlags(flags | 0x200);
            // The message being sent keeps its id; the replacement is a fresh jmdns message with the
            // same flags and payload size.
            newOut.setId(currentId);
            jmdns.send(newOut);

            // The replacement gets the flags without the truncation bit, so only the message
            // already sent is marked truncated.
            newOut = new DNSOutgoing(flags, multicast, newOut.getMaxUDPPayload());

            // If the record does not fit even into the empty replacement, this second IOException
            // reaches the caller.
            newOut.addQuestion(rec);
        }
        return newOut;
    }

    /**
     * Write a DNS record.
     */
    public final DNSOutgoing writeAnswer(DNSOutgoing out, DNSRecord rec, DNSIncoming from) throws IOException {
        DNSOutgoing newOut = out;
        try {
            newOut.addAnswer(from, rec);
        } catch (IOException e) {
            int flags = newOut.getFlags();
            boolean multicast = newOut.isMulticast();
            int currentId = newOut.getId();

            newOut.setFlags(flags | 0x200);
            newOut.setId(currentId);
            jmdns.send(newOut);

            newOut = new DNSOutgoing(flags, multicast, newOut.getMaxUDPPayload());

            newOut.addAnswer(from, rec);
        }
        return newOut;
    }

    /**
     * Write a DNS record.
     */
    public final DNSOutgoing writeAnswerWithTtl(DNSOutgoing out, DNSRecord address, long ttl) throws IOException {
        DNSOutgoing newOut = out;
        try {
        	newOut.addAnswer(address, ttl);
        } catch (IOException e) {
            int flags = newOut.getFlags();
            boolean multicast = newOut.isMulticast();
            int currentId = newOut.getId();

            newOut.setFlags(flags | 0x200);
            newOut.setId(currentId);
            jmdns.send(newOut);

            newOut = new DNSOutgoing(flags, multicast, newOut.getMaxUDPPayload());

            newOut.addAnswer(address, ttl);
        }
        return newOut;
    }

    public final DNSOutgoing writeService(DNSOutgoing out, DNSRecord address) throws IOException {
        DNSOutgoing newOut = out;
        try {
        	newOut.addAuthorativeAnswer(address);
        } catch (IOException e) {
            int flags = newOut.getFlags();
            boolean multicast = newOut.isMulticast();
            int currentId = newOut.getId();

            newOut.setFlags(flags | 0x200);
            newOut.setId(currentId);
            jmdns.send(newOut);

            newOut = new DNSOutgoing(flags, multicast, newOut.getMaxUDPPayload());

            newOut.addAuthorativeAnswer(address);
        }
        return newOut;
    }

}
