package com.tallarix.common.connection.slp;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * A network interface as stored in the settings: its name; the rest is read from the interface.
 */
public class NetworkInterfaceInfo {
    private final String name;

    public NetworkInterfaceInfo(String name) {
        this.name = name;
    }

    /** The interface of that name on this machine, or null. */
    public NetworkInterface locateNetworkInterface() {
        try {
            return NetworkInterface.getByName(name);
        } catch (SocketException e) {
            return null;
        }
    }

    public boolean isLoopback() {
        NetworkInterface nic = locateNetworkInterface();
        try {
            return nic != null && nic.isLoopback();
        } catch (SocketException e) {
            return false;
        }
    }

    public boolean isUp() {
        NetworkInterface nic = locateNetworkInterface();
        try {
            return nic != null && nic.isUp();
        } catch (SocketException e) {
            return false;
        }
    }
}
