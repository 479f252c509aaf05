package com.tallarix.rice.dashboardsuite.util;

/**
 * An object with a connection (to a device) that may be down, and that can be connected.
 */
public interface IDisconnectableObject {
    boolean isConnected();

    /**
     * Asks for the connection; isConnected tells whether it is up.
     */
    void connect();
}
