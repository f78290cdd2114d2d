/*
 * Carries the raw reply to one command, or the exception that stopped it, and passes itself to
 * XMLParser for each typed view of that reply. Nothing is cached: every typed getter parses the
 * bytes again, so call each once and keep the result.
 */
package com.welvonex.vimobile.tcpchannel;

import com.welvonex.vimobile.data.AlarmLogItem;
import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.ConnectionInfoEx;
import com.welvonex.vimobile.data.Door;
import com.welvonex.vimobile.data.EnterpriseObject;
import com.welvonex.vimobile.data.FacilityMap;
import com.welvonex.vimobile.data.FacilityMapItem;
import com.welvonex.vimobile.data.Layout;
import com.welvonex.vimobile.data.PlaybackInfoEx;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.SystemLogItem;
import com.welvonex.vimobile.data.TaskCondition;

import java.util.ArrayList;

/**
 * What a server sent back for one command: the bytes it wrote, or the exception that ended the
 * exchange. The typed getters parse the bytes with XMLParser.
 */
public class NetworkResponse {
    private final byte[] mData;
    private final Exception mException;

    public NetworkResponse(byte[] data, Exception exception) {
        // The array is held as given, not copied, and getByteArray returns that same array.
        mData = data;
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }

    public byte[] getByteArray() {
        return mData;
    }

    /**
     * The bytes as text in the platform charset, or "" when nothing was received.
     */
    public String getString() {
        // new String(byte[]) decodes with the platform default charset.
        return mData == null ? "" : new String(mData);
    }

    public int getResultCode() {
        return XMLParser.parseResultCode(this);
    }

    public Server getServerInfo() {
        return XMLParser.parseServerInfo(this);
    }

    /**
     * The server ID goes to the parser together with the reply.
     */
    public ArrayList<Camera> getCameraList(int serverID) {
        return XMLParser.parseCameraList(this, serverID);
    }

    public ArrayList<Door> getDoorList() {
        return XMLParser.parseDoorList(this);
    }

    public ArrayList<Layout> getLayoutList() {
        return XMLParser.parseLayoutList(this);
    }

    public ArrayList<FacilityMap> getMapList() {
        return XMLParser.parseMapList(this);
    }

    public ArrayList<FacilityMapItem> getMapItems() {
        return XMLParser.parseMapItems(this);
    }

    public ArrayList<TaskCondition> getTasks() {
        return XMLParser.parseTaskList(this);
    }

    public ArrayList<AlarmLogItem> getAlarmLog() {
        return XMLParser.parseAlarmLog(this);
    }

    public ArrayList<SystemLogItem> getSystemLog() {
        return XMLParser.parseSystemLog(this);
    }

    /**
     * The user name and password go to the parser together with the reply.
     */
    public ArrayList<ConnectionInfoEx> getSharedServerAddresses(String userName, String password) {
        return XMLParser.parseNetworkAddresses(this, userName, password);
    }

    public int getDataChecksum() {
        return XMLParser.parseDataChecksum(this);
    }

    public ArrayList<EnterpriseObject> getCameraPresets() {
        return XMLParser.parseCameraPresets(this);
    }

    public PlaybackInfoEx getPlaybackInfoEx() {
        return XMLParser.parsePlaybackInfoEx(this);
    }
}
