package com.dortelix.sdk.dlna;

import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * The SSDP transport on the Wi-Fi interface only: a socket on the phone's Wi-Fi address
 * (Scanner.getLocalIp()) that sends searches out of that interface and gets their answers, a socket
 * on the SSDP port that joins the group there for the devices' announcements, and the multicast lock.
 */
public class SsdpTransport {
    public static final String SSDP_GROUP = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    private final WifiManager wifiManager;
    private WifiManager.MulticastLock lock = null;
    private MulticastSocket socket = null;
    private MulticastSocket group = null;

    public SsdpTransport(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /** Opens both sockets on the Wi-Fi address; without one, nothing opens. */
    public synchronized void open() throws IOException {
        if (socket == null) {
            String ip = Scanner.getLocalIp();
            if (ip == null) {
                throw new IOException("no Wi-Fi address");
            }
            InetAddress local = InetAddress.getByName(ip);
            MulticastSocket answers = new MulticastSocket(new InetSocketAddress(local, 0));
            answers.setInterface(local);
            MulticastSocket announcements = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(SSDP_GROUP), SSDP_PORT));
            announcements.joinGroup(new InetSocketAddress(SSDP_GROUP, SSDP_PORT), NetworkInterface.getByInetAddress(local));
            lock = wifiManager.createMulticastLock("ssdp");
            lock.acquire();
            socket = answers;
            group = announcements;
        }
    }

    public synchronized void send(byte[] data, InetAddress to, int port) throws IOException {
        open();
        socket.send(new DatagramPacket(data, data.length, to, port));
    }

    /** Waits for the next announcement to the SSDP port, or else the next answer to a search. */
    public DatagramPacket receive(boolean announcement) throws IOException {
        MulticastSocket from;
        synchronized (this) {
            from = announcement ? group : socket;
        }
        if (from == null) {
            throw new IOException("SSDP transport closed");
        }
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
        from.receive(packet);
        return packet;
    }

    public synchronized void close() {
        if (socket != null) {
            socket.close();
            group.close();
            lock.release();
            socket = null;
            group = null;
        }
    }
}
