package com.dortelix.sdk.dlna;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;

/**
 * Represents a ZappoTV AirPlay device.
 */
public class AirPlayDevice
{
    private static final Class<?> TAG = AirPlayDevice.class;

    private String deviceId;
    private String name;
    private InetAddress address;
    private int port;
    private boolean enabled;

    public AirPlayDevice(String name, InetAddress address, int port)
    {
        this.name = name;
        this.address = address;
        this.port = port;
        // New devices start enabled.
        this.enabled = true;
        // The ID is MD5 over the raw address bytes followed by the port as UTF-8 decimal text, so
        // the same address and port always give the same ID.
        try {
            // Generate a UID for this device based on the ip address and port.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(address.getAddress());
            md.update(String.valueOf(port).getBytes("UTF-8"));
            byte[] digest = md.digest();
            // Signum 1 keeps the value non-negative, and %032X zero-pads the 16 digest bytes to 32
            // uppercase hex digits.
            BigInteger bi = new BigInteger(1, digest);
            this.deviceId = String.format("%032X", bi);
        } catch (Exception e) {
            XmlUtils.getLogger(TAG).warn(e.getMessage());
            // Rethrown unchecked, so no device is ever built without an ID.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns the device name.
     * @return the device name
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the Internet address.
     * @return the Internet address
     */
    public final InetAddress getAddress() {
        return address;
    }

    /**
     * Returns the port.
     * @return the port
     */
    public final int getPort() {
        return port;
    }

    /**
     * Returns the unique device ID.
     * @return the unique device ID
     */
    public final String getId() {
        return this.deviceId;
    }

    @Override
    public String toString() {
        return "Device{" +
                "id='" + deviceId + '\'' +
                ", name='" + name + '\'' +
                ", inetAddress='" + address + '\'' +
                ", port=" + port +
                '}';
    }

    /**
     * Is the device currently enabled
     * @return is the device enabled
     */
    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Set the enabled state of the device.
     * @param enabled enabled state
     */
    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
