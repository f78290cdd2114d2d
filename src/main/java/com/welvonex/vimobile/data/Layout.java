/*
 * Immutable record of a layout and its settings as the server lists them; only the description,
 * type, camera list and priority have getters.
 */
package com.welvonex.vimobile.data;

/**
 * A saved camera layout. The camera list holds camera IDs separated by commas.
 */
public class Layout extends EnterpriseObject {
    private final int mServerID;
    private final String mDescription;
    private final int mLayoutType;
    private final String mCameraList;
    private final boolean mLayoutDefault;
    private final boolean mSystemDefault;
    private final boolean mEnableSecurity;
    private final int mPriority;
    private final int mUserID;

    public Layout(int layoutID, String name, int serverID, String description, int layoutType, String cameraList,
            boolean layoutDefault, boolean systemDefault, boolean enableSecurity, int priority, int userID) {
        super(layoutID, name);
        mServerID = serverID;
        mDescription = description;
        mLayoutType = layoutType;
        mCameraList = cameraList;
        mLayoutDefault = layoutDefault;
        mSystemDefault = systemDefault;
        mEnableSecurity = enableSecurity;
        mPriority = priority;
        mUserID = userID;
    }

    public String getLayoutDescription() {
        return mDescription;
    }

    public int getLayoutType() {
        return mLayoutType;
    }

    /**
     * Returned as stored, for example "3,7,12" for cameras 3, 7 and 12; nothing in this class
     * parses it.
     */
    public String getCameraList() {
        return mCameraList;
    }

    public int getPriority() {
        return mPriority;
    }
}
