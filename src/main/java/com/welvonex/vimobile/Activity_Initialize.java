/*
 * Loads every configured server and its cameras, layouts, facility maps, map items, doors and
 * tasks at launch, then hands the result to the rest of the app. onResume starts a
 * LoadConnectionsTask, which reads the saved connections (or builds one from string resources) and
 * starts one LoadServerTask per connection on the thread pool. Those tasks run in parallel, append
 * into the shared lists through synchronized add methods and report seven progress steps each.
 * When the last task posts its result, launchMainActivity sorts the lists, wraps them in a
 * DataManager, stores it in App and opens Activity_Main.
 */
package com.welvonex.vimobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvonex.vimobile.data.Camera;
import com.welvonex.vimobile.data.ConnectionInfo;
import com.welvonex.vimobile.data.DataLoaderImpl;
import com.welvonex.vimobile.data.DataManager;
import com.welvonex.vimobile.data.Door;
import com.welvonex.vimobile.data.FacilityMap;
import com.welvonex.vimobile.data.FacilityMapItem;
import com.welvonex.vimobile.data.Layout;
import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.ServerLoader;
import com.welvonex.vimobile.data.SortEnterpriseObject;
import com.welvonex.vimobile.data.TaskCondition;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;
import com.welvonex.vimobile.tcpchannel.NetworkIO;
import com.welvonex.vimobile.tcpchannel.NetworkResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This activity handles the loading of entities on launch
 */
public class Activity_Initialize extends Activity {
    private static final String TAG = "InitializeActivity";
    private Context mContext;
    private ProgressBar mProgress;
    /**
     * Counts progress steps published by all server tasks together; it is the numerator of the
     * progress bar.
     */
    private AtomicInteger mProgressCounter = new AtomicInteger(0);
    /**
     * Counts LoadServerTasks that have reached onPostExecute; it is compared against
     * mLoadTasks.size() to detect the last one.
     */
    private AtomicInteger mServerLoadCounter = new AtomicInteger(0);

    private ArrayList<LoadServerTask> mLoadTasks = new ArrayList<LoadServerTask>();
    private ArrayList<ConnectionInfo> mConnections = new ArrayList<ConnectionInfo>();
    /**
     * Total expected progress steps, set before any server task starts: connections times
     * NUM_LOAD_STEPS.
     */
    private int mNumSteps;
    /**
     * Shared result lists, filled from several background threads at once through the synchronized
     * add methods and read by launchMainActivity.
     */
    ArrayList<Server> mServers = new ArrayList<Server>();
    ArrayList<Camera> mCameras = new ArrayList<Camera>();
    ArrayList<Layout> mLayouts = new ArrayList<Layout>();
    ArrayList<FacilityMap> mMaps = new ArrayList<FacilityMap>();
    ArrayList<FacilityMapItem> mMapItems = new ArrayList<FacilityMapItem>();
    ArrayList<Door> mDoors = new ArrayList<Door>();
    ArrayList<TaskCondition> mTasks = new ArrayList<TaskCondition>();
    /**
     * Set when the user leaves the screen, so the finished load stores its data without opening
     * the main activity.
     */
    private boolean mIsUserLeave;

    /**
     * Must equal the number of publishProgress calls per server in LoadServerTask.doInBackground,
     * which is seven on both branches.
     */
    private static final int NUM_LOAD_STEPS = 7;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_initialize);

        // A lookup failure only leaves the version label as the layout defines it.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            TextView tv = (TextView)findViewById(R.id.tv_version);
            tv.setText(info.versionName);
        }
        catch (Exception ex) {
            // do nothing
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Finishes this screen instead of leaving it in the back stack; the load keeps running and
        // launchMainActivity sees the flag.
        mIsUserLeave = true;
        this.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mContext = this;

        // Creates the shared bitmap cache once per process; later calls keep the existing one.
        App.initMemCache(getApplicationContext());
        // Loads on the first resume only: mProgress is set when loading starts, so a resume after
        // a pause (e.g. the screen was locked) leaves the running load alone.
        if (mProgress == null)
            loadConnectionInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Load the connection info and start loading each server
     */
    private void loadConnectionInfo() {
        // Assigning mProgress here also marks loading as started, which the check in onResume and
        // onPostExecute rely on.
        mProgress = (ProgressBar)findViewById(R.id.pb_initialize);
        mProgress.setMax(100);
        // Connections are read off the UI thread; the server tasks are started from this task's
        // onPostExecute.
        new LoadConnectionsTask(mContext).execute();
    }

    /**
     * Launch the main activity and finish
     */
    private synchronized void launchMainActivity() {
        /** sort when using the master account **/
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_key_use_master_account", true)) {
            // The preference defaults to true when never set, so sorting happens unless the user
            // turned it off.
            Collections.sort(mServers, new SortEnterpriseObject());
            Collections.sort(mCameras, new SortEnterpriseObject());
            Collections.sort(mLayouts, new SortEnterpriseObject());
            Collections.sort(mMaps, new SortEnterpriseObject());
            Collections.sort(mDoors, new SortEnterpriseObject());
            Collections.sort(mTasks, new SortEnterpriseObject());
        }

        // Wraps the lists themselves rather than copies; after this call App holds the data for
        // every loaded server.
        DataManager dataManager = new DataManager(mServers, mCameras, mLayouts, mMaps, mMapItems, mDoors, mTasks);
        Log.d("launchMainActivity", "App.setDataManager(dataManager);");
        App.setDataManager(dataManager);

        try {
            // When the user has left, the data is still stored but Activity_Main is not started.
            if (!mIsUserLeave) {
                Intent i = new Intent(mContext, Activity_Main.class);
                startActivity(i);
                finish();
            }
        }
        catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * async task that can load all entities for a server connection
     */
    private class LoadServerTask extends AsyncTask<Void, Integer, Boolean> {
        private ConnectionInfo mConnectionInfo;
        private static final String TAG = "LoadServerTask";

        private LoadServerTask(ConnectionInfo connectionInfo) {
            mConnectionInfo = connectionInfo;
        }

        /**
         * Asks the server for one number built from row counts and name lengths of its cameras,
         * layouts, maps, map items, permissions, tasks and doors, so that adding, removing or
         * renaming entries usually changes the sum; returns 0 unless the response code is 2.
         */
        private int getDataChecksum(Server server) {
            int serverID = server.getID();
            String cameraFilter = "FROM dbo.Cameras WHERE ServerID = " + serverID + " ";
            String layoutFilter = "FROM dbo.Layout WHERE ServerID = " + serverID + " ";
            String mapsFilter = "FROM dbo.FM_FacilityMap WHERE ServerID = " + serverID + " ";
            String mapItemFilter = "HAVING (dbo.Servers.ServerID = " + serverID + ") ";
            String layoutNameFilter = "FROM dbo.Layout WHERE ServerID = " + serverID + " ";
            String cameraNameFilter = "FROM dbo.Cameras WHERE ServerID = " + serverID + " ";
            String layoutCamerasFilter = "FROM dbo.Layout WHERE ServerID = " + serverID + ") AS cnt;";

            // query the server for a single checksum value
            String sql = "SELECT SUM(cnt) AS CheckSum FROM (" +
                    "SELECT COUNT(CameraID) AS cnt " + cameraFilter +
                    "UNION ALL SELECT COUNT(LayoutID) AS cnt " + layoutFilter +
                    "UNION ALL SELECT COUNT(PermissionID) AS cnt FROM dbo.UM_Permissions " +
                    "UNION ALL SELECT COUNT(FaciMapID) AS cnt " + mapsFilter +
                    "UNION ALL SELECT COUNT(ItemID) AS cnt FROM dbo.FM_FacilityMap " +
                    "INNER JOIN dbo.FM_FacilityMapItems ON dbo.FM_FacilityMap.FaciMapID = dbo.FM_FacilityMapItems.FaciMapID " +
                    "INNER JOIN dbo.Servers ON dbo.FM_FacilityMap.ServerID = dbo.Servers.ServerID " +
                    "GROUP BY dbo.Servers.ServerID " + mapItemFilter +
                    "UNION ALL SELECT SUM(LEN(Name)) AS cnt " + layoutNameFilter +
                    "UNION ALL SELECT SUM(LEN(CameraName)) AS cnt " + cameraNameFilter +
                    "UNION ALL SELECT COUNT(TaskID) AS cnt FROM dbo.VITask WHERE Enabled <> 0 " +
                    "UNION ALL SELECT COUNT(DoorID) AS cnt FROM dbo.Door " +
                    "UNION ALL SELECT SUM(LEN(CameraList)) AS cnt " + layoutCamerasFilter;

            // The query travels as a SQL command over the command channel to the server's command
            // socket address.
            CommandChannelCommand command = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_SQL_QUERY, server.getConnection(), 0, 0, 0, sql, "", "");
            NetworkResponse response = NetworkIO.send(command, server.getConnection().getCommandSocketAddress());

            if (response.getResultCode() == 2)
                return response.getDataChecksum();

            return 0;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The server is added to mServers even when its connection type is 0; in that case no
            // entities are loaded and no progress steps are published for it.
            Server server = ServerLoader.newInstance(this.mConnectionInfo);
            boolean result = (server.getConnection().getConnectionType() != 0);
            addServer(server);

            if (result) {
                String key = String.valueOf(server.getID());
                // Checksums are stored per server ID under the CHECKSUM group, with 0 meaning none
                // stored yet.
                int cachedChecksum = Cache.getInt(mContext, "CHECKSUM", key, 0);
                int serverChecksum = getDataChecksum(server);

                // A stored 0 never matches, so a first run or a failed checksum query takes the
                // second branch; for example, stored 412 and server 412 loads through the getX
                // calls, stored 412 and server 415 reloads through the getXFromServer calls.
                if (cachedChecksum > 0 && cachedChecksum == serverChecksum) {
                    publishProgress(1);
                    ArrayList<Camera> cameras = ServerLoader.getCameras(server, mContext);
                    int total = addCameras(cameras);
                    Log.d(Activity_Initialize.TAG, "Camera total = " + String.valueOf(total));
                    publishProgress(1);
                    ArrayList<Layout> layouts = ServerLoader.getLayouts(server, mContext);
                    addLayouts(layouts);
                    publishProgress(1);
                    ArrayList<FacilityMap> maps = ServerLoader.getMaps(server, mContext);
                    addMaps(maps);
                    publishProgress(1);
                    ArrayList<FacilityMapItem> mapItems = ServerLoader.getMapItems(server, mContext);
                    addMapItems(mapItems);
                    publishProgress(1);
                    ArrayList<Door> doors = ServerLoader.getDoors(server, mContext);
                    addDoors(doors);
                    publishProgress(1);

                    // tasks
                    ArrayList<TaskCondition> tasks = ServerLoader.getTasks(server, mContext);
                    addTasks(tasks);
                    publishProgress(1);
                } else {
                    // cache checksum for next time
                    Cache.putInt(mContext, "CHECKSUM", key, serverChecksum);

                    // load from server
                    publishProgress(1);
                    ArrayList<Camera> cameras = ServerLoader.getCamerasFromServer(server, mContext);
                    int total = addCameras(cameras);
                    Log.d(Activity_Initialize.TAG, "Camera total = " + String.valueOf(total));
                    publishProgress(1);
                    ArrayList<Layout> layouts = ServerLoader.getLayoutsFromServer(server, mContext);
                    addLayouts(layouts);
                    publishProgress(1);
                    ArrayList<FacilityMap> maps = ServerLoader.getMapsFromServer(server, mContext);
                    addMaps(maps);
                    publishProgress(1);
                    ArrayList<FacilityMapItem> mapItems = ServerLoader.getMapItemsFromServer(server, mContext);
                    addMapItems(mapItems);
                    publishProgress(1);
                    ArrayList<Door> doors = ServerLoader.getDoorsFromServer(server, mContext);
                    addDoors(doors);
                    publishProgress(1);

                    // tasks
                    ArrayList<TaskCondition> tasks = ServerLoader.getTasksFromServer(server, mContext);
                    addTasks(tasks);
                    publishProgress(1);
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so it opens the main activity here with
            // whatever has been collected.
            launchMainActivity();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mProgress != null) {
                // For example, two connections give 14 steps; after the seventh step the bar shows
                // 7 / 14 * 100 = 50.
                float progress = (float)mProgressCounter.incrementAndGet() / (float)(mNumSteps) * 100f;
                mProgress.setProgress((int)progress);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing is launched if loading was never started through loadConnectionInfo.
            if (mContext == null)
                return;
            if (mProgress == null)
                return;

            // Runs on the UI thread; the atomic counter still gives each finished task a distinct
            // count.
            int numComplete = mServerLoadCounter.incrementAndGet();
            try {
                // Only the task that brings the count up to the number of started tasks launches
                // the main activity; any failure while launching is swallowed.
                if (mServers != null && mLoadTasks != null && numComplete == mLoadTasks.size())
                    launchMainActivity();
            }
            catch (Exception ex) {
                // do nothing
            }
        }
    }

    /**
     * LoadConnectionsTask loads server connection information
     */
    private class LoadConnectionsTask extends AsyncTask<Void, Void, Integer> {

        private DataLoaderImpl mDataLoader;
        /**
         * Shadows the activity's mContext; it is the context passed in by loadConnectionInfo.
         */
        private Context mContext;

        public LoadConnectionsTask(Context context) {
            mContext = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                mDataLoader = new DataLoaderImpl(mContext);
                // Replaces the activity's connection list with the loaded one.
                mConnections = mDataLoader.getConnections();
            } catch (Exception ex) {
                // do nothing
            } finally {
                // Null when the database could not be opened; the default connection is used then.
                if (mDataLoader != null)
                    mDataLoader.close();
            }
            // A failed load leaves the list empty, which makes onPostExecute fall back to the
            // default connection.
            return mConnections != null ? mConnections.size() : 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // With no stored connections, one connection is built from the login host and port
            // string resources; non-numeric port strings make parseInt throw.
            if (result == 0) {
                String host = mContext.getResources().getString(R.string.activity_login_url);
                String cmdPort = mContext.getResources().getString(R.string.activity_login_cmd_port);
                String dataPort = mContext.getResources().getString(R.string.activity_login_data_port);
                int cmdPortInt = Integer.parseInt(cmdPort);
                int dataPortInt = Integer.parseInt(dataPort);

                ConnectionInfo connectionInfo = new ConnectionInfo(0, host, host, dataPortInt, cmdPortInt, host, dataPortInt, cmdPortInt, "", "");
                mConnections.add(connectionInfo);
            }

            // Set before the first task starts so that every progress update divides by the final
            // total.
            mNumSteps = mConnections.size() * NUM_LOAD_STEPS;

            for(ConnectionInfo connection : mConnections) {
                LoadServerTask task = new LoadServerTask(connection);
                mLoadTasks.add(task);
                // The thread pool lets the servers load in parallel instead of one after another
                // on the serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Cancels each started server task with interruption; each cancelled task then runs
     * onCancelled, which calls launchMainActivity, and the list is replaced by an empty one.
     */
    private synchronized void cancelRunningTasks() {
        int size = mLoadTasks.size();
        for(int i = 0; i < size; i++) {
            try {
                LoadServerTask task = mLoadTasks.get(i);
                if(task != null)
                    task.cancel(true);
            } catch (Exception ex) {
                // do nothing
            }
        }

        mLoadTasks = new ArrayList<LoadServerTask>();
    }

    private synchronized void addTasks(ArrayList<TaskCondition> tasks) {
        mTasks.addAll(tasks);
    }

    private synchronized void addServer(Server server) {
        mServers.add(server);
    }

    /**
     * Returns the camera count across all servers loaded so far, not just the ones added in this
     * call.
     */
    private synchronized int addCameras(ArrayList<Camera> cameras) {
        mCameras.addAll(cameras);
        return mCameras.size();
    }

    private synchronized void addDoors(ArrayList<Door> doors) {
        mDoors.addAll(doors);
    }

    private synchronized void addLayouts(ArrayList<Layout> layouts) {
        mLayouts.addAll(layouts);
    }

    private synchronized void addMaps(ArrayList<FacilityMap> maps) {
        mMaps.addAll(maps);
    }

    private synchronized void addMapItems(ArrayList<FacilityMapItem> items) {
        mMapItems.addAll(items);
    }
}
