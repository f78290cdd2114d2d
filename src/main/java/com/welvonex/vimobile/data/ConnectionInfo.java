/*
 * Carries one server's connection settings: a LAN address with data and command ports, a WAN
 * address with its own two ports, and login credentials, plus a database id and display name.
 * Addresses and ports are fixed at construction, while id, name and credentials can be changed
 * afterwards.
 */
package com.welvonex.vimobile.data;

import java.io.Serializable;

public class ConnectionInfo implements Serializable {
    /**
     * Row id in the connection table. ConnectionInfoDao.save treats a value of 0 or less as
     * unsaved, and the id it returns on insert is not written back here, so a caller that keeps
     * this object must call setID with it.
     */
    private int mID;
    private String mName;
    private final String mAddress;
    private final int mDataPort;
    private final int mCommandPort;
    private final String mWanAddress;
    private final int mWanDataPort;
    private final int mWanCommandPort;
    private String mUserName;
    private String mPassword;

    public ConnectionInfo(int id, String name, String address, int dataPort,
            int commandPort, String wanAddress, int wanDataPort,
            int wanComamndPort, String userName, String password) {
        mID = id;
        mName = name;
        mAddress = address;
        mDataPort = dataPort;
        mCommandPort = commandPort;
        mWanAddress = wanAddress;
        mWanDataPort = wanDataPort;
        mWanCommandPort = wanComamndPort;
        mUserName = userName;
        mPassword = password;
    }

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        mID = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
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

    public String getWanAddress() {
        return mWanAddress;
    }

    public int getWanDataPort() {
        return mWanDataPort;
    }

    public int getWanCommandPort() {
        return mWanCommandPort;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
