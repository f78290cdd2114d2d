/*
 * Holds process-wide state as statics: the DataManager with all loaded entities and a shared
 * bitmap memory cache. Before Activity_Initialize stores a loaded manager, getDataManager returns
 * one built from empty lists. Intent extra keys and request codes used between activities are
 * declared here as well.
 */
package com.welvonex.vimobile;

import android.app.Application;
import android.content.Context;

import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.DataManager;
import com.welvonex.vimobile.data.Door;
import com.welvonex.vimobile.data.FacilityMap;
import com.welvonex.vimobile.data.FacilityMapItem;
import com.welvonex.vimobile.data.Layout;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.TaskCondition;

import java.util.ArrayList;

/**
 * App class for VI mobile.
 */
public class App extends Application {
    public static final String RECOMMENDED_VERSION = "5.5.20.4";
    public static final String MIN_VERSION = "5.5.14.1";
    private static BitmapMemCache mCache;
    private static DataManager mDataManager;
    public static final String INTENT_EXTRA_ENTERPRISE_ID = "ENTERPRISE_ID";
    public static final String INTENT_EXTRA_BYPASS_LOGIN = "BYPASS_LOGIN";
    public static final String INTENT_EXTRA_DOOR_ID = "DOOR_ID";
    public static final String INTENT_EXTRA_SELECTED_DATE = "SELECTED_DATE";
    public static final int INTENT_REQUEST_SELECTED_DATE = 1;
    public static final String INTENT_EXTRA_LOG_TYPE = "LOG_TYPE";
    public static final int INTENT_MISSING_OR_UNDEFINED = -1;

    static {
        // Runs when the class loads, so readers see an empty manager instead of null before any
        // setDataManager call.
        mDataManager = new DataManager(
                new ArrayList<Server>(),
                new ArrayList<Camera>(),
                new ArrayList<Layout>(),
                new ArrayList<FacilityMap>(),
                new ArrayList<FacilityMapItem>(),
                new ArrayList<Door>(),
                new ArrayList<TaskCondition>());
    }

    public App() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static DataManager getDataManager() {
        return mDataManager;
    }

    /**
     * Replaces the shared manager; callers that kept the previous instance still see the old data.
     */
    public static void setDataManager(DataManager dataManager) {
        mDataManager = null;
        mDataManager = dataManager;
    }

    public static BitmapMemCache getMemCache() {
        return mCache;
    }

    /**
     * Lazily creates the cache on the first call and ignores the context on later calls.
     */
    public static void initMemCache(Context context) {
        if(mCache == null)
            mCache = new BitmapMemCache(context);
    }
}
