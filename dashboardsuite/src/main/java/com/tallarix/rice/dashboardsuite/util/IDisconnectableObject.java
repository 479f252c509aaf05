package com.tallarix.rice.dashboardsuite.util;

/**
 * An object with a connection (to a device) that may be down; asking connects it where it can.
 */
public interface IDisconnectableObject {
    boolean isConnected();
}
