/*
 * Holds how to reach one server: the host, the data and command ports, the user name and password,
 * and which kind of address was chosen. Everything except the session cookies is fixed at
 * construction.
 */
package com.welvonex.vimobile.data;

import java.net.InetSocketAddress;

/**
 * The address and credentials used to reach a server. The connection type is 0 when no address
 * could be reached, 1 for the LAN address and 2 for the WAN address.
 */
public class ServerConnection {
    private final String mAddress;

    private final int mDataPort;

    private final int mCommandPort;

    private final String mUserName;

    private final String mPassword;

    private final int mConnectionType;

    /**
     * Session cookies sent with each command. The server hands out none, so they stay 0.
     */
    private int mSessionID;

    private int mSecondarySessionID;

    public ServerConnection(String address, int dataPort, int commandPort, String userName, String password, int connectionType) {
        mAddress = address;
        mDataPort = dataPort;
        mCommandPort = commandPort;
        mUserName = userName;
        mPassword = password;
        mConnectionType = connectionType;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getDataPort() {
        return mDataPort;
    }

    public int getCommandPort() {
        return mCommandPort;
    }

    public InetSocketAddress getCommandSocketAddress() {
        // A new InetSocketAddress on each call; its constructor tries to resolve a host name at
        // once, so this may wait on DNS, which ThumbnailTask.readImage does on a background
        // thread.
        return new InetSocketAddress(mAddress, mCommandPort);
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getConnectionType() {
        return mConnectionType;
    }

    public int getSessionID() {
        return mSessionID;
    }

    public int getSecondarySessionID() {
        return mSecondarySessionID;
    }
}
