/*
 * Immutable record, fixed at construction, of a device name and whether that connection is up.
 */
package com.elmeno.uhf.lib.data;

/**
 * Where the reader module is connected.
 */
public class ConnectionInfo {
    public final String deviceName;
    public final boolean connected;

    public ConnectionInfo(String deviceName, boolean connected) {
        this.deviceName = deviceName;
        this.connected = connected;
    }
}
