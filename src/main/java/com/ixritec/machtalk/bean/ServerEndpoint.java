/*
 * Holds an unchangeable named server endpoint, given either as host and port or as a ready
 * SocketAddress, together with a flag for an old (LAN 1.0) device.
 */
package com.ixritec.machtalk.bean;

import java.net.SocketAddress;

public class ServerEndpoint {
    private String name;

    private String host;

    private int port;

    private boolean oldDevice;

    private SocketAddress address;

    /**
     * With this constructor address stays null.
     */
    public ServerEndpoint(String name, String host, int port,
            boolean oldDevice) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.oldDevice = oldDevice;
    }

    /**
     * With this constructor host stays null and port stays 0.
     */
    public ServerEndpoint(String name, SocketAddress address, boolean oldDevice) {
        this.name = name;
        this.address = address;
        this.oldDevice = oldDevice;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isOldDevice() {
        return oldDevice;
    }

    public SocketAddress getAddress() {
        return address;
    }
}
