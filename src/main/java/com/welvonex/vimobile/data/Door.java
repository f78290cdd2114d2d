/*
 * Holds a door's ID and name plus its server, watching camera and device address; only the camera
 * ID is readable, and a value of 0 or less there means none.
 */
package com.welvonex.vimobile.data;

/**
 * A door of the access control system. A camera ID of 0 or less means no camera watches it.
 */
public class Door extends EnterpriseObject {
    private final int mServerID;
    private final int mCameraID;
    private final String mDeviceAddressID;

    public Door(int doorID, String doorName, int serverID, int cameraID, String deviceAddressID) {
        super(doorID, doorName);
        mServerID = serverID;
        mCameraID = cameraID;
        mDeviceAddressID = deviceAddressID;
    }

    public int getCameraID() {
        return mCameraID;
    }
}
