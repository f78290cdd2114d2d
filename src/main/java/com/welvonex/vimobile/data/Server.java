/*
 * Holds a server's self-reported figures, fixed at construction, plus two links that are set after
 * construction and may be replaced: the saved ConnectionInfo and the ServerConnection used to
 * reach the server.
 */
package com.welvonex.vimobile.data;

/**
 * A surveillance server with the information it reports about itself. A server that could not
 * be asked carries only the ID and name of its saved connection.
 */
public class Server extends EnterpriseObject {
    private final String mVersion;

    private final int mMaxCameras;

    private final int mAvailableCameras;

    private final double mCpuUsage;

    private final long mMemoryUsage;

    private final long mMemoryTotal;

    private final long mDiskSpace;

    private final String mSerialNumber;

    private ConnectionInfo mConnectionInfo;

    private ServerConnection mConnection;

    /**
     * The fallback built from a saved connection takes its ID and name from info, sets every
     * figure to 0, and leaves the version and serial number null. The ServerConnection is not set
     * here, so getConnection returns null until setConnection is called.
     */
    public Server(ConnectionInfo info) {
        this(info.getID(), info.getName(), null, 0, 0, 0, 0, 0, 0, null);
        mConnectionInfo = info;
    }

    public Server(int id, String name, String version, int maxCameras, int availableCameras, double cpuUsage,
            long memoryUsage, long memoryTotal, long diskSpace, String serialNumber) {
        super(id, name);
        mVersion = version;
        mMaxCameras = maxCameras;
        mAvailableCameras = availableCameras;
        mCpuUsage = cpuUsage;
        mMemoryUsage = memoryUsage;
        mMemoryTotal = memoryTotal;
        mDiskSpace = diskSpace;
        mSerialNumber = serialNumber;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getMaxCameras() {
        return mMaxCameras;
    }

    public int getAvailableCameras() {
        return mAvailableCameras;
    }

    public double getCpuUsage() {
        return mCpuUsage;
    }

    public long getMemoryUsage() {
        return mMemoryUsage;
    }

    public long getMemoryTotal() {
        return mMemoryTotal;
    }

    public long getDiskSpace() {
        return mDiskSpace;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setConnectionInfo(ConnectionInfo info) {
        mConnectionInfo = info;
    }

    public ServerConnection getConnection() {
        return mConnection;
    }

    public void setConnection(ServerConnection connection) {
        mConnection = connection;
    }
}
