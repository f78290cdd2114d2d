/*
 * Covers the screens reached from the main screen's server and layout directories: the camera
 * grid, its layout and server spinner, server info, and the system and alarm logs. Each test
 * starts StandInServer on a data folder through AppDriver, launches the app, taps a directory row
 * or a server context-menu item, and opens the activity that was started. Loaded content is
 * awaited by polling view state with AppDriver.waitUntil, and results are flattened into strings
 * so one assertion compares whole rows. The server is stopped after every test, and one test
 * blocks the AsyncTask serial executor to catch a screen that is closed before its loads run.
 */
package com.welvonex.vimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {
    /**
     * Set by launch or directly by a test; the After method stops whichever server the test
     * started.
     */
    private StandInServer mServer;

    /** Starts the stand-in on the data folder, saves a connection to it and starts the app. */
    private Activity_Main launch(File data) throws Exception {
        mServer = AppDriver.serve(data);
        return AppDriver.launch();
    }

    @After
    public void stopServer() {
        // Null when a test ended before any server was started.
        if (mServer != null)
            mServer.stop();
    }

    /** Taps a row of a directory of the main screen and opens what it starts. */
    static <T extends Activity> T openRow(Activity_Main main, int type, int row) throws Exception {
        ListView list = MainScreenTest.showDirectory(main, type);
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        return AppDriver.open(AppDriver.waitForStart(main, 5000));
    }

    /** Long-presses a row of the server list and opens what the context menu's item starts. */
    static <T extends Activity> T openFromServerMenu(Activity_Main main, int row, int item) throws Exception {
        ListView list = MainScreenTest.showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_SERVERS);
        // getChildAt counts only the rows currently laid out, so row is an index among the visible
        // rows.
        list.showContextMenuForChild(list.getChildAt(row));
        // The context menu is shown as the latest AlertDialog, and item picks its entry by index:
        // in the tests below 0 opens server info, 1 the system log and 2 the alarm log.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        return AppDriver.open(AppDriver.waitForStart(main, 5000));
    }

    static GridView grid(Activity activity) {
        // Commits the pending fragment transaction and runs queued main-thread work, so the
        // fragment's GridView exists and its cells are laid out.
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (GridView) activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    static String labels(GridView grid) {
        StringBuilder sb = new StringBuilder();
        // Reads child views, so only cells that were laid out are counted, in screen order.
        for (int i = 0; i < grid.getChildCount(); i++)
            sb.append(i > 0 ? "," : "").append(((TextView) grid.getChildAt(i).findViewById(R.id.grid_item_label)).getText());
        return sb.toString();
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.simple_expandable_list_item_2_text1)).getText().toString();
    }

    /** The hours of a system log page that hold entries, each with its entries' messages. */
    static String entriesByHour(ExpandableListView page) {
        ExpandableListAdapter adapter = page.getExpandableListAdapter();
        assertEquals(24, adapter.getGroupCount());
        StringBuilder sb = new StringBuilder();
        for (int hour = 0; hour < 24; hour++) {
            if (adapter.getChildrenCount(hour) > 0)
                sb.append(text(adapter.getGroupView(hour, false, null, page))).append(":");
            for (int i = 0; i < adapter.getChildrenCount(hour); i++)
                sb.append(" ").append(text(adapter.getChildView(hour, i, false, null, page))).append(";");
        }
        return sb.toString();
    }

    /** Waits until every page the pager has built shows its loaded day. */
    static ViewPager loaded(Activity activity, int pagerID) throws Exception {
        final ViewPager pager = (ViewPager) activity.findViewById(pagerID);
        AppDriver.waitUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                // Each built page must be either an ExpandableListView or a ListView; a page
                // without an adapter has not received its day yet.
                if (page instanceof ExpandableListView ? ((ExpandableListView) page).getExpandableListAdapter() == null
                        : ((ListView) page).getAdapter() == null)
                    return false;
            }
            // An empty pager keeps the wait going, since no page has been built yet.
            return pager.getChildCount() > 0;
        }, 10000);
        return pager;
    }

    @Test
    public void serverOpensItsCameraGridWithPreviews() throws Exception {
        // previews loaded by earlier tests stay in the process-wide memory cache
        Field cache = App.class.getDeclaredField("mCache");
        cache.setAccessible(true);
        cache.set(null, null);
        LayoutActivity activity = openRow(launch(new File("stubs/data")), DirectoryFragment.DIRECTORY_TYPE_SERVERS, 0);
        final GridView grid = grid(activity);
        AppDriver.waitUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++)
                if (!(((CameraPreview) grid.getChildAt(i).findViewById(R.id.grid_item_image)).getDrawable() instanceof BitmapDrawable))
                    return false;
            // The wait ends only when there are exactly four cells and each one shows a
            // BitmapDrawable.
            return grid.getChildCount() == 4;
        }, 10000);
        assertEquals("Entrance,Lobby PTZ,Parking,Storage", labels(grid));
        assertEquals(2, grid.getNumColumns());
        // 2 columns: a 4:3 cell of half the screen's width, which the 320x240 cameras fill
        int width = grid.getResources().getDisplayMetrics().widthPixels / 2;
        for (int camera = 1; camera <= 4; camera++)
            assertTrue(mServer.log.contains("370 " + camera + "," + width + "," + width * 3 / 4 + " | ,,"));
        // a tapped cell opens the camera screen of its camera
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent cell = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenCameraActivity.class.getName(), cell.getComponent().getClassName());
        assertEquals(3, cell.getIntExtra(App.INTENT_EXTRA_ENTERPRISE_ID, 0));
    }

    @Test
    public void gridCellsShowTheFreshPreviewsOfTheirCameras() throws Exception {
        LayoutActivity activity = openRow(launch(new File("stubs/data")), DirectoryFragment.DIRECTORY_TYPE_SERVERS, 0);
        MainScreenTest.showsFreshImagesWhenRecycled(grid(activity), R.id.grid_item_image, "PREVIEW_CACHE", mServer);
    }

    @Test
    public void layoutOpensItsCameraListAndSpinnerSwitchesLayout() throws Exception {
        LayoutActivity activity = openRow(launch(new File("stubs/data")), DirectoryFragment.DIRECTORY_TYPE_LAYOUTS, 0);
        assertEquals("Entrance,Parking,Lobby PTZ,Storage", labels(grid(activity)));
        activity.getActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Entrance,Parking", labels(grid(activity)));
    }

    @Test
    public void spinnerSwitchesServerAndServerMenuFollows() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the saved Closed connection cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        mServer = AppDriver.serve(new File("stubs/data"));
        AppDriver.saveConnection("Closed", closedPort, closedPort);
        // Server row 1 must show four cameras; spinner item 0 then switches to a server whose grid
        // stays empty.
        LayoutActivity activity = openRow(AppDriver.launch(), DirectoryFragment.DIRECTORY_TYPE_SERVERS, 1);
        assertEquals(4, grid(activity).getChildCount());
        activity.getActionBar().setSelectedNavigationItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, grid(activity).getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.menu_server_info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        // The info menu must target the server selected in the spinner, which is the first server
        // the data manager lists.
        assertEquals(App.getDataManager().getServers().get(0).getID(), info.getIntExtra(App.INTENT_EXTRA_ENTERPRISE_ID, 0));
    }

    @Test
    public void serverInfoShowsTheServersValues() throws Exception {
        ServerInfoActivity info = openFromServerMenu(launch(new File("stubs/data")), 0, 0);
        // The info screen's list is the first child of its content view; each row pairs a name in
        // text1 with a value in text2.
        ListView list = (ListView) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built from the adapter instead of being read from the ListView, so rows
            // below the bottom of the screen are included.
            View row = adapter.getView(i, null, list);
            sb.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(": ")
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append("\n");
        }
        assertEquals("Name: Stand-in Site\nVersion: 5.5.20.4\nSerial number: SIM-0001\nCameras: 16 maximum, 12 available\n"
                + "CPU use: 3.5\nMemory: 1024 used of 8192\nDisk space: 500000\nAddress: 127.0.0.1\n"
                + "Ports: command " + mServer.getCommandPort() + ", data " + mServer.getDataPort() + "\nConnection: Connected (LAN)\n", sb.toString());
    }

    @Test
    public void systemLogShowsADaysEntriesByHour() throws Exception {
        ViewPager pager = loaded(openFromServerMenu(launch(new File("stubs/data")), 0, 1), R.id.log_pager);
        // Every page the pager built must show the same three entries.
        for (int i = 0; i < pager.getChildCount(); i++)
            assertEquals("6am (1 entry): Service started;12pm (1 entry): Disk check passed;11pm (1 entry): Daily backup done;",
                    entriesByHour((ExpandableListView) pager.getChildAt(i)));
    }

    @Test
    public void systemLogOfADayWithoutEntriesShowsNone() throws Exception {
        File data = Files.createTempDirectory("nosystemlog").toFile();
        // Copies every file of stubs/data except systemlog.tsv into a fresh temporary folder, so
        // the server has no system log data.
        for (File f : new File("stubs/data").listFiles())
            if (!f.getName().equals("systemlog.tsv"))
                Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        ViewPager pager = loaded(openFromServerMenu(launch(data), 0, 1), R.id.log_pager);
        // Only the first page is checked; it must have its 24 hour groups but no entries.
        assertEquals("", entriesByHour((ExpandableListView) pager.getChildAt(0)));
    }

    @Test
    public void alarmLogShowsADaysEntries() throws Exception {
        ViewPager pager = loaded(openFromServerMenu(launch(new File("stubs/data")), 0, 2), R.id.pager);
        ListView page = (ListView) pager.getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < page.getAdapter().getCount(); i++)
            sb.append(((TextView) page.getAdapter().getView(i, null, page).findViewById(R.id.log_item_title)).getText()).append(",");
        assertEquals("09:05:07,09:40:00,10:15:30,14:02:10,20:30:00,", sb.toString());
    }

    @Test
    public void alarmLogWithoutAServerShowsNoEntries() throws Exception {
        launch(new File("stubs/data"));
        // The intent carries no ENTERPRISE_ID extra, so no server is chosen and the first page
        // must list nothing.
        ViewPager pager = loaded(AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), AlarmLogViewerActivity.class)), R.id.pager);
        assertEquals(0, ((ListView) pager.getChildAt(0)).getAdapter().getCount());
    }

    /**
     * Builds the screen while its pages' load tasks wait behind a held task, closes it, and tells
     * whether it left a dialog showing.
     */
    static boolean dialogLeftByClosingWhileLoading(Class<? extends Activity> screen, Intent intent) {
        CountDownLatch held = new CountDownLatch(1);
        // This task occupies the serial executor until the latch opens, so AsyncTasks queued after
        // it, such as the screen's page loads, cannot run yet.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // released
            }
        });
        try {
            // setup creates, starts, resumes and shows the activity; it is then taken through
            // pause, stop and destroy while its loads are still queued.
            Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
            return ShadowDialog.getLatestDialog().isShowing();
        } finally {
            // Opening the latch in finally frees the executor even when the build or the check
            // throws, so later tests' tasks are not stuck.
            held.countDown();
        }
    }

    @Test
    public void alarmLogClosedWhileLoadingLeavesNoDialog() throws Exception {
        launch(new File("stubs/data"));
        // The intent names the first server, so the alarm log starts loading that server's
        // entries.
        assertFalse(dialogLeftByClosingWhileLoading(AlarmLogViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AlarmLogViewerActivity.class).putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, App.getDataManager().getServers().get(0).getID())));
    }
}
