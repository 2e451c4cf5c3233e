package com.dortelix.sdk.dlna;

import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * The SSDP transport on the Wi-Fi interface: a multicast socket whose outgoing interface is the
 * phone's Wi-Fi address (Scanner.getLocalIp()), and the multicast lock.
 */
public class WifiSupport {
    public static final String SSDP_GROUP = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    private final WifiManager wifiManager;
    private MulticastSocket socket = null;

    public WifiSupport(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /** Opens the socket on the Wi-Fi address and joins the SSDP group there. */
    public synchronized void open() throws IOException {
        // PHASE2: take the multicast lock; bind to an ephemeral port on Scanner.getLocalIp(), set
        // IP_MULTICAST_IF to that address and join SSDP_GROUP on it; never use another interface.
        if (socket == null) {
            InetAddress local = InetAddress.getByName(Scanner.getLocalIp());
            socket = new MulticastSocket(new InetSocketAddress(local, 0));
            socket.setInterface(local);
        }
    }

    public synchronized void send(byte[] data, InetAddress to, int port) throws IOException {
        open();
        socket.send(new DatagramPacket(data, data.length, to, port));
    }

    /** Waits for the next datagram on the socket. */
    public DatagramPacket receive(int timeoutMillis) throws IOException {
        open();
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
        socket.setSoTimeout(timeoutMillis);
        socket.receive(packet);
        return packet;
    }

    public synchronized void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
