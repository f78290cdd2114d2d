/*
 * Immutable marker record whose getters expose the map it belongs to, what it links to, and where
 * and how to draw it; DataManager.getMapItems selects markers by their map ID.
 */
package com.welvonex.vimobile.data;

/**
 * A marker on a facility map. The link type tells what it stands for: 0 a camera (the link ID is
 * the camera ID), 2 another map (the link ID is that map's ID), 3 a door (the data is the door's
 * name). The position is in thousandths of the map image's width and height.
 */
public class FacilityMapItem {
    private final int mItemID;
    private final int mMapID;
    private final int mLinkID;
    private final int mLinkType;
    private final int mX;
    private final int mY;
    private final boolean mActive;
    private final boolean mRange;
    private final int mDirection;
    private final int mLength;
    private final String mData;
    private final int mDisplayOrder;

    public FacilityMapItem(int itemID, int faciMapID, int linkID, int linkType, int x, int y, boolean active,
            boolean range, int direction, int length, String data, int displayOrder) {
        mItemID = itemID;
        mMapID = faciMapID;
        mLinkID = linkID;
        mLinkType = linkType;
        // Thousandths of the image size: x 250 on a 1200-pixel-wide map is pixel 300, and y 1000
        // is the bottom edge.
        mX = x;
        mY = y;
        mActive = active;
        mRange = range;
        mDirection = direction;
        mLength = length;
        mData = data;
        mDisplayOrder = displayOrder;
    }

    public int getMapID() {
        return mMapID;
    }

    public int getLinkID() {
        return mLinkID;
    }

    public int getLinkType() {
        return mLinkType;
    }

    public int getXPos() {
        return mX;
    }

    public int getYPos() {
        return mY;
    }

    /**
     * Degrees a camera marker is turned.
     */
    public int getDirection() {
        return mDirection;
    }

    /**
     * Only for link type 3 does the class comment give this a meaning, the door's name, which
     * DataManager.getDoorByName can look up by exact match.
     */
    public String getData() {
        return mData;
    }
}
