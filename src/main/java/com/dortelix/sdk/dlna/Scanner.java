/*
 * Static network helpers. One caches the active network type; another checks Wi-Fi connectivity.
 * getLocalIp finds the local IPv4 address by matching the Wi-Fi IP against the device's network
 * interfaces, and caches the matching interface. Others probe for a free TCP port counting up from
 * a fixed start, read headers with HEAD requests, follow up to five redirects, and test whether a
 * URL answers with DLNA content features.
 */
package com.dortelix.sdk.dlna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.http.conn.util.InetAddressUtils;

public class Scanner {
    private final static Class<?> TAG = Scanner.class;

    /**
     * -1000 until the first update; -1 means no connected network; otherwise a ConnectivityManager
     * type.
     */
    private static Integer networkType = -1000;
    /**
     * Set on the first getLocalIp call that finds an interface and never reset, so later calls
     * reuse that interface.
     */
    private static NetworkInterface networkInterface;

    public static void updateNetworkType(Context context) {
        networkType = fetchNetworkType(context);
    }

    public static int getNetworkType() {
        return networkType;
    }

    public static boolean isNetworkConnected (Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Looks only at the Wi-Fi network, and a connection still being set up counts as
        // connected.
        return networkInfo.isConnectedOrConnecting();
    }


    public static int fetchNetworkType(Context context) {
        // Synchronized on the class so concurrent updates of networkType do not interleave.
        synchronized (Scanner.class) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNw = cm.getActiveNetworkInfo();
            if (activeNw != null) {
                // Only the CONNECTED state counts; a connecting network yields -1.
                if (NetworkInfo.State.CONNECTED == activeNw.getState()) {
                    networkType = activeNw.getType();
                } else {
                    // No network connectivity
                    networkType = -1;
                }
            } else {
                networkType = -1;
            }
        }
        return networkType;
    }

    public static String getLocalIp() {
        try {
            if (networkInterface == null) {
                networkInterface = findNetworkInterface();
            }

            Iterator<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses()).iterator();
            while (addresses.hasNext()) {
                InetAddress addr = addresses.next();
                String sAddr = addr.getHostAddress().toUpperCase();
                // IPv6 addresses fail this dotted-quad check and are skipped.
                boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

                // Returns the first non-loopback IPv4 address, or the loopback one when the Wi-Fi
                // address is on the loopback interface (runs against the stand-ins). Null is
                // returned when there is none, or on any exception, including no interface found.
                if ((!addr.isLoopbackAddress() || networkInterface.isLoopback()) && isIPv4) {
                    return sAddr;
                }
            }
        }
        catch (Exception e) {
            return null;
        }

        return null;
    }

    public static int findFreePort() {
        // Tries ports upward from 42742, e.g. with 42742 busy and 42743 free it returns 42743. The
        // finally block closes the probe socket and increments port, but the return value is
        // already taken.
        int port = 42742;
        while (true) {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket(port);
                return port;
            } catch (IOException e) {} finally {
                if (ss != null) {
                    try {
                        ss.close();
                    } catch (IOException e) {}
                }
                port++;
            }
        }
    }



    private static NetworkInterface findNetworkInterface() {
        WifiManager wifiManager = (WifiManager)ServiceController.context.getSystemService(Context.WIFI_SERVICE);

        NetworkInterface networkInterface = null;

        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            return null;
        }

        int address = wifiManager.getConnectionInfo().getIpAddress();
        int reverse = Integer.reverseBytes(address);

        while (interfaces.hasMoreElements()) {
            networkInterface = interfaces.nextElement();
            for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                 addresses.hasMoreElements();) {
                InetAddress inetAddress = addresses.nextElement();

                int b = 0;
                byte[] addr = inetAddress.getAddress();
                // Addresses shorter than four bytes get -1; longer ones, such as IPv6, use only
                // their first four bytes.
                if (addr != null && addr.length >= 4) {
                    b  = (addr[0] & 0xFF) << 24 |
                            (addr[1] & 0xFF) << 16 |
                            (addr[2] & 0xFF) << 8  |
                            (addr[3] & 0xFF);
                }
                else {
                    b = -1;
                }

                if (b == address || b == reverse) {
                    return networkInterface;
                }
            }
        }

        // A null result makes getLocalIp fail and return null, and the next call tries again.
        return null;
    }

    public static String getHeaderField(String url, String headerName) {
        String headerValue = null;
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            // A HEAD request that follows redirects; any failure yields null.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("HEAD");
            headerValue = conn.getHeaderField(headerName);
        } catch (Exception e) {}

        return headerValue;
    }

    public static String resolveRedirects(String url) {
        // Allows at most five requests in the chain.
        return resolveRedirect(url, 5);
    }

    private static String resolveRedirect(String url, int redirectLimit) {
        try {
            if (url == null) {
                XmlUtils.getLogger(TAG).error("Redirection: url is null!");
                return null;
            } else if (url.startsWith("/")) {
                return url;
            }

            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            // Sends the request with the default GET method and does not follow redirects itself.
            int code = conn.getResponseCode();
            switch (code) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                // 307 (temporary redirect) has no named constant in HttpURLConnection.
                case 307:
                    String location = conn.getHeaderField("Location");

                    // Trace with limit 5: requests go to a, b, c, d and e; if e redirects to f, f
                    // is returned without being requested. A missing Location leads to the null
                    // branch above.
                    if (redirectLimit <= 1) {
                        return location;
                    } else {
                        return resolveRedirect(location, redirectLimit - 1);
                    }
            }
        }
        catch (Exception e) {
            XmlUtils.getLogger(TAG).error(NetUtils.getStackTraceString(e));
        }

        // Reached on a non-redirect status and after an exception, so the URL last requested is
        // returned.
        return url;
    }

    public static boolean isDlnaResource(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("HEAD");
            // Asks the server for its DLNA content-features header. A redirect, a missing header
            // or any status other than 200 yields false.
            conn.addRequestProperty("GetContentFeatures.DLNA.ORG", "1");
            String dlnaInfo = conn.getHeaderField("ContentFeatures.DLNA.ORG");
            return (dlnaInfo != null) && (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {}

        return false;
    }

}
