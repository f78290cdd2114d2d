/*
 * Stores a map's ID, name, server and image size in pixels; a marker's position in thousandths
 * scales by this size, so x 500 on an 800-pixel-wide image lands at pixel 400.
 */
package com.welvonex.vimobile.data;

/**
 * A facility map of a server, with the pixel size of its image.
 */
public class FacilityMap extends EnterpriseObject {
    private final int mServerID;
    private final int mWidth;
    private final int mHeight;

    public FacilityMap(int faciMapID, String facilityName, int serverID, int width, int height) {
        super(faciMapID, facilityName);
        mServerID = serverID;
        mWidth = width;
        mHeight = height;
    }

    public int getServerID() {
        return mServerID;
    }

    public int getImageWidth() {
        return mWidth;
    }

    public int getImageHeight() {
        return mHeight;
    }
}
