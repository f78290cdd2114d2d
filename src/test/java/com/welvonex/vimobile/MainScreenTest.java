/*
 * Checks the main screen and the loading before it: each directory tab lists what the test server
 * serves, loading survives pause and resume and a database that cannot open, help buttons start
 * their intents, an unreachable server is still listed, and image rows end with the right cached
 * bitmaps when recycled. showDirectory, titles, shows and showsFreshImagesWhenRecycled are static
 * so other test classes use them on their own lists. Images are compared by identity with App's
 * memory cache, and requests are looked for in mServer.log.
 */
package com.welvonex.vimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvonex.vimobile.data.ConnectionInfo;
import com.welvonex.vimobile.data.DataConstants;
import com.welvonex.vimobile.data.DataLoaderImpl;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInTest {
    /** Shows the tab of a directory type and returns its list. */
    static ListView showDirectory(Activity_Main main, int type) {
        // Selecting the tab replaces the fragment in android.R.id.content; running pending
        // transactions and idling the main looper make the new fragment's view exist before it is
        // cast to a ListView.
        main.getActionBar().setSelectedNavigationItem(type);
        main.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (ListView) main.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    static String titles(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built with no view to reuse and its title read; titles are joined with
            // commas and no spaces.
            TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.tv_directory_item_text_title);
            sb.append(i > 0 ? "," : "").append(title.getText());
        }
        return sb.toString();
    }

    /** Whether the view shows the bitmap that memory caches under the key. */
    static boolean shows(ImageView image, String key) {
        Bitmap cached = App.getMemCache().get(key);
        // Identity is compared, so a bitmap with the same pixels but not the cached object does
        // not count; a key with no cached bitmap gives false.
        return cached != null && image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() == cached;
    }

    /**
     * For a list of camera images, cached under the group, "_" and the camera ID: once the rows show theirs and
     * memory has dropped them, a row rebound to the second camera while the first one's image loads ends with the
     * second's fresh image, the first's goes to the row bound to it last, and the first camera is asked for again.
     */
    static void showsFreshImagesWhenRecycled(AbsListView list, int imageID, String group, StandInServer server) throws Exception {
        // First every row on screen must show its own camera's cached image, and every item must
        // have a row on screen.
        AppDriver.waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (!shows(list.getChildAt(i).findViewById(imageID), group + "_" + list.getItemIdAtPosition(i)))
                    return false;
            return list.getChildCount() == list.getCount();
        }, 10000);
        // A 1024 by 1024 ARGB bitmap takes 4 MB; saving it under another key is what drops the
        // rows' images from memory.
        Bitmap memoryPressure = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        App.getMemCache().save("other", memoryPressure);
        // row is bound to position 0 and at once rebound to 1 while the first image loads, then a
        // separate view is bound to 0.
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        View first = list.getAdapter().getView(0, null, list);
        // row must end with the second camera's image and first with the first camera's, so the
        // load started for row's earlier binding must not land in it.
        AppDriver.waitUntil(() -> shows(row.findViewById(imageID), group + "_" + list.getItemIdAtPosition(1))
                && shows(first.findViewById(imageID), group + "_" + list.getItemIdAtPosition(0)), 10000);
        App.getMemCache().save("other", memoryPressure);
        // The log's text length before the rebind marks where new requests begin; indexOf from
        // there finds only a 370 request for the first camera made after it.
        int asked = server.log.toString().length();
        list.getAdapter().getView(0, row, list);
        AppDriver.waitUntil(() -> server.log.toString().indexOf("370 " + list.getItemIdAtPosition(0) + ",", asked) > 0, 10000);
    }

    @Test
    public void startsOnMainScreenWithTheServersLists() throws Exception {
        Activity_Main main = AppDriver.launch();
        assertEquals("Stand-in Site", titles(showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_SERVERS)));
        assertEquals("Entrance,Lobby PTZ,Parking,Storage", titles(showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_CAMERAS)));
        assertEquals("Ground floor,Upper floor", titles(showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_MAPS)));
        assertEquals("All cameras,Front", titles(showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_LAYOUTS)));
        assertEquals("Back door,Front door", titles(showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_DOORS)));
        assertEquals("Night watch,Weekend backup", titles(showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_TASKS)));
    }

    /** The loading screen paused and resumed, as when the screen is locked and unlocked, loads each server once. */
    @Test
    public void pauseAndResumeWhileLoadingLoadsOnce() throws Exception {
        // pause() and resume() come right after setup, while loading runs; the main screen then
        // opens from the intent the loading screen starts.
        Activity_Initialize start = Robolectric.buildActivity(Activity_Initialize.class).setup().pause().resume().get();
        Activity_Main main = AppDriver.open(AppDriver.waitForStart(start, 30000));
        assertEquals("Stand-in Site", titles(showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_SERVERS)));
        assertEquals("Entrance,Lobby PTZ,Parking,Storage", titles(showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_CAMERAS)));
    }

    /** With a database that cannot be opened, the app still starts, on the default connection. */
    @Test
    public void unopenableDatabaseStartsOnTheDefaultConnection() throws Exception {
        // The database file is deleted and a directory made at its path, so it cannot be opened;
        // the app must still start with exactly one server.
        File db = RuntimeEnvironment.getApplication().getDatabasePath(DataConstants.DATABASE_NAME);
        SQLiteDatabase.deleteDatabase(db);
        db.mkdirs();
        AppDriver.launch();
        assertEquals(1, App.getDataManager().getServers().size());
    }

    @Test
    public void helpButtonsReachTheSupportContact() throws Exception {
        Activity_Main main = AppDriver.launch();
        // The help dialog is a fragment, so pending transactions are run before it is looked up by
        // tag.
        shadowOf(main).clickMenuItem(R.id.menu_help);
        main.getFragmentManager().executePendingTransactions();
        android.app.Dialog help = ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("HelpDialogFragment")).getDialog();
        // Each button's intent is read back from the shadow right after its click, so each check
        // sees only that button's intent.
        help.findViewById(R.id.about_call_support).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
        help.findViewById(R.id.about_email_support).performClick();
        Intent email = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        help.findViewById(R.id.about_video_support).performClick();
        Intent online = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, online.getAction());
        assertEquals("https://www.example.com/support", online.getDataString());
    }

    @Test
    public void unreachableServerStillListed() throws Exception {
        int closedPort;
        // The socket is closed at once, leaving a port that was free and now has no listener; it
        // serves as both data and command port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppDriver.saveConnection("Closed", closedPort, closedPort);
        ListView servers = showDirectory(AppDriver.launch(), DirectoryFragment.DIRECTORY_TYPE_SERVERS);
        // The closed server is listed first, and row 0's subtitle must read Not reachable.
        assertEquals("Closed,Stand-in Site", titles(servers));
        TextView subtitle = (TextView) servers.getAdapter().getView(0, null, servers).findViewById(R.id.tv_directory_item_text_subtitle);
        assertEquals("Not reachable", subtitle.getText().toString());
    }

    @Test
    public void cameraThumbnailsComeWithNonAsciiCredentials() throws Exception {
        DataLoaderImpl loader = new DataLoaderImpl(RuntimeEnvironment.getApplication());
        // The first saved connection is replaced by one with a non-ASCII user name and password on
        // mServer's ports; the loader is closed before launch so the app reads the saved row.
        loader.deleteConnection(loader.getConnections().get(0));
        loader.saveConnection(new ConnectionInfo(0, "Site", "127.0.0.1", mServer.getDataPort(), mServer.getCommandPort(),
                "127.0.0.1", mServer.getDataPort(), mServer.getCommandPort(), "J\u00f6rg", "p\u00e4ss"));
        loader.close();
        ListView cameras = showDirectory(AppDriver.launch(), DirectoryFragment.DIRECTORY_TYPE_CAMERAS);
        // Building all four rows starts their thumbnail loads; the wait needs a request starting
        // 370 4, logged, showing the credentials did not stop it.
        for (int i = 0; i < 4; i++)
            cameras.getAdapter().getView(i, null, cameras);
        AppDriver.waitUntil(() -> mServer.log.toString().contains("370 4,"), 10000);
    }

    @Test
    public void cameraRowsShowTheFreshThumbnailsOfTheirCameras() throws Exception {
        ListView cameras = showDirectory(AppDriver.launch(), DirectoryFragment.DIRECTORY_TYPE_CAMERAS);
        showsFreshImagesWhenRecycled(cameras, R.id.iv_directory_item_icon, "THUMBNAIL_CACHE", mServer);
    }

    @Test
    public void doorRowRecycledForADoorWithoutCameraShowsNoThumbnail() throws Exception {
        ListView doors = showDirectory(AppDriver.launch(), DirectoryFragment.DIRECTORY_TYPE_DOORS);
        // Row 1's door has a camera and gets a bitmap; rebinding the same view to row 0, a door
        // without one, must clear it at once, with no wait.
        View row = doors.getAdapter().getView(1, null, doors);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.iv_directory_item_icon);
        AppDriver.waitUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable, 10000);
        doors.getAdapter().getView(0, row, doors);
        assertFalse(thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void doorWithoutCameraOpensNothing() throws Exception {
        Activity_Main main = AppDriver.launch();
        ListView doors = showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_DOORS);
        // Clicking the first door must show the toast and start no activity.
        doors.performItemClick(null, 0, doors.getAdapter().getItemId(0));
        assertEquals("No camera associated with this door", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
