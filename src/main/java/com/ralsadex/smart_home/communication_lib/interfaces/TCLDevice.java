/*
 * Holds the state that LAN and cloud devices share. The constructor fixes id, type and goalType,
 * while the name and the online and lock flags can change later. send is left to each subclass for
 * its own transport, so callers can reach any device the same way whatever its kind.
 */
package com.ralsadex.smart_home.communication_lib.interfaces;

import java.io.Serializable;

/**
 * An appliance, on the LAN (UDPDevice) or in the cloud (XmppDevice).
 */
public abstract class TCLDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Has no setter; for an XmppDevice it holds the roster entry's user.
     */
    private String deviceId;
    private String deviceName;
    private String deviceType;
    /**
     * Set only by the constructor; this class has no getter for it.
     */
    private int goalType;
    /**
     * False until a subclass sets it; XmppDevice sets it from roster presence.
     */
    private boolean online;
    private boolean deviceLock;

    /**
     * Leaves online and deviceLock false.
     */
    public TCLDevice(String deviceId, String deviceName, String deviceType, int goalType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.goalType = goalType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isDeviceLock() {
        return deviceLock;
    }

    public void setDeviceLock(boolean deviceLock) {
        this.deviceLock = deviceLock;
    }

    /**
     * Sends a message to the device; ":::" in it is the sequence number.
     * @return the device's reply, or null
     */
    public abstract String send(String msg);
}
