/*
 * Drives the full-screen camera screen under Robolectric against the base class's test server,
 * whose mServer.log records every request line the app sends, and checks live video, playback, the
 * timeline and the event log. The camera view's surface is replaced by ShadowDrawingSurfaceView,
 * whose holder exposes the registered callbacks and the bitmap the screen draws into. Tests either
 * fire those callbacks themselves or let playback draw, then poll that bitmap's centre pixel for
 * camera 1's colour. openEntrance opens camera 1, playAt answers the date and time dialog, and
 * controls filters control words out of the log. Log lines are compared as exact strings, so the
 * request formats these tests build must match what the app writes.
 */
package com.welvonex.vimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics make Canvas drawing and Bitmap.getPixel produce real colours, which the checks
 * against ENTRANCE depend on; the config installs the shadow that exposes the camera view's
 * surface holder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDrawingSurfaceView.class)
public class CameraScreenTest extends StandInTest {
    /** Colour of camera 1, Entrance, in stubs/data/cameras.tsv; it records 8:00-12:00 and 13:00-18:00. */
    private static final int ENTRANCE = 0xFFC03030;

    /** Starts the app and builds the camera screen of camera 1. */
    private static ActivityController<FullscreenCameraActivity> openEntrance() throws Exception {
        AppDriver.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenCameraActivity.class)
                .putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, 1);
        // setup() runs create, start and resume, so the controller returned holds a resumed camera
        // screen for enterprise 1.
        return Robolectric.buildActivity(FullscreenCameraActivity.class, intent).setup();
    }

    private static ShadowDrawingSurfaceView.Holder holder(FullscreenCameraActivity camera) {
        // Shadow.extract returns the shadow attached to the camera view; its holder keeps the
        // callbacks the screen registered and the target bitmap it draws into.
        return ((ShadowDrawingSurfaceView) Shadow.extract(camera.findViewById(R.id.camera_view))).holder;
    }

    /**
     * Starts from now and keeps today's date, setting only hour and minute and zeroing the rest,
     * so times compare exactly with the timeline and with log lines built from them; today(9, 30)
     * is 9:30:00.000 in the default time zone.
     */
    private static Calendar today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The stand-in's form of a day, M/D/YYYY. */
    private static String day(Calendar c) {
        // Calendar months count from 0, hence the +1, and no field is padded: the fifth of March
        // gives 3/5 followed by the year.
        return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.YEAR);
    }

    /** Chooses playback from the menu and answers the date and time dialog as its OK button does. */
    private static void playAt(FullscreenCameraActivity camera, Calendar time) {
        // The menu item shows the DateTimePickerDialogFragment; executePendingTransactions commits
        // it so findFragmentByTag finds it, and the screen's callback is then called directly with
        // the time instead of using the dialog's pickers.
        shadowOf(camera).clickMenuItem(R.id.menu_playback);
        camera.getFragmentManager().executePendingTransactions();
        camera.onDialogDateTimeSelected(
                (DialogFragment) camera.getFragmentManager().findFragmentByTag("DateTimePickerDialogFragment"), time);
    }

    private List<String> controls() {
        List<String> lines = new ArrayList<String>();
        // The log is filled by the server's threads, so it is locked while copied; the list
        // returned is a snapshot that later requests do not change.
        synchronized (mServer.log) {
            for (String line : mServer.log)
                if (line.startsWith("control "))
                    lines.add(line);
        }
        return lines;
    }

    @Test
    public void doorOpensLiveVideoOfItsCamera() throws Exception {
        Activity_Main main = AppDriver.launch();
        ListView doors = MainScreenTest.showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_DOORS);
        // Row 1 of the doors list must start the camera screen for enterprise 1 and door 21; the
        // intent is read back from the shadow, not started.
        doors.performItemClick(null, 1, doors.getAdapter().getItemId(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra(App.INTENT_EXTRA_ENTERPRISE_ID, 0));
        assertEquals(21, intent.getIntExtra(App.INTENT_EXTRA_DOOR_ID, 0));

        FullscreenCameraActivity camera = AppDriver.open(intent);
        final ShadowDrawingSurfaceView.Holder holder = holder(camera);
        // Nothing shows the surface under Robolectric, so each registered callback is called by
        // hand with a 320 by 240 RGBA surface; no frame is drawn before this.
        for (SurfaceHolder.Callback c : holder.callbacks) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
        // (160, 120) is the centre of the 320 by 240 target, which turns camera 1's colour once a
        // live frame is drawn.
        AppDriver.waitUntil(() -> holder.target.getPixel(160, 120) == ENTRANCE, 10000);
        assertTrue(mServer.log.contains("2 1,0,0 | ,,"));

        // a dropped live connection is opened again and asked again
        serveAgain(new File("stubs/data"));
        AppDriver.waitUntil(() -> mServer.log.contains("2 1,0,0 | ,,"), 15000);
    }

    /** Plays camera 1 from 9:30 and waits until its frames are drawn and their times move the timeline on. */
    private void playFromNineThirty() throws Exception {
        FullscreenCameraActivity camera = openEntrance().get();
        final ShadowDrawingSurfaceView.Holder holder = holder(camera);
        final Calendar time = today(9, 30);
        playAt(camera, time);
        final TimelineView timeline = (TimelineView) camera.findViewById(R.id.timeline);
        // Both conditions must hold together: a frame of camera 1 drawn and a timeline more than
        // one second past the start, showing that frame times move it.
        AppDriver.waitUntil(() -> holder.target.getPixel(160, 120) == ENTRANCE
                && timeline.getCurrentTime().getTimeInMillis() > time.getTimeInMillis() + 1000, 15000);
        // The upper bound keeps the reported time near the chosen start: 9:30:04 passes, 9:30:12
        // fails.
        assertTrue(timeline.getCurrentTime().getTimeInMillis() < time.getTimeInMillis() + 10000);
        // For the fifth of March this line ends with 3/5 and the year, then 9:30:0, the time
        // unpadded.
        assertTrue(mServer.log.contains("50037 1,0,0 | " + day(time) + " 9:30:0,,"));
    }

    @Test
    public void playbackAtChosenTimeDrawsFramesAndReportsTheirTime() throws Exception {
        playFromNineThirty();
    }

    @Test
    public void playbackShowsFramesWhoseHeaderFieldsArriveInPieces() throws Exception {
        // Port 0 takes a free port; try-with-resources closes the socket when the test ends, even
        // when it fails.
        try (ServerSocket peer = new ServerSocket(0)) {
            // cuts inside the size, the file ID, the frame index, the time and the width
            AppDriver.relay(peer, mServer, new byte[0], 2, 6, 18, 22, 29);
            // The same checks as plain playback apply, now with the stream cut at the offsets
            // given.
            playFromNineThirty();
        }
    }

    @Test
    public void playbackShowsJpegFramesAfterTimeStampsAndAnH264Frame() throws Exception {
        try (ServerSocket peer = new ServerSocket(0)) {
            // a time stamps reply (type 2: length 8, one time), then an H.264 key frame of 320x240 at 10 fps
            AppDriver.relay(peer, mServer, ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putInt(8).putLong(0)
                    .putInt(38).putInt(1).putInt(0x34363248).putInt(1).putInt(1 << 24).putLong(0)
                    .putShort((short) 320).putShort((short) 240).putShort((short) 100).putInt(0x01000000).array());
            playFromNineThirty();
        }
    }

    @Test
    public void playbackControlsAndTimelineSendControlWords() throws Exception {
        FullscreenCameraActivity camera = openEntrance().get();
        final ShadowDrawingSurfaceView.Holder holder = holder(camera);
        playAt(camera, today(10, 0));
        AppDriver.waitUntil(() -> holder.target.getPixel(160, 120) == ENTRANCE, 15000);

        // Play, play, next and forward are clicked in this order, before the drag.
        for (int id : new int[] { R.id.ctrl_play, R.id.ctrl_play, R.id.ctrl_next, R.id.ctrl_forward })
            camera.findViewById(id).performClick();
        // dragging the timeline left moves it on: peek while dragging, seek on release
        TimelineView timeline = (TimelineView) camera.findViewById(R.id.timeline);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, which makes them one gesture: down at x=200,
        // move to x=100 after 50 ms and release there after 100 ms, all at y=30.
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 30, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 30, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 30, 0));

        // controls() is re-read on each poll because words arrive from the app's threads; at least
        // eight are needed before checking.
        AppDriver.waitUntil(() -> controls().size() >= 8, 10000);
        List<String> words = controls();
        // The first six words are matched exactly and in order.
        assertEquals("[control 8, control 9, control 3,1, control 14, control 9, control 3,2]",
                words.subList(0, 6).toString());
        // The last two are matched only by prefix, as their arguments depend on where the drag
        // ends; each word is also the assert's failure message.
        assertTrue(words.get(6), words.get(6).startsWith("control 7,"));
        assertTrue(words.get(7), words.get(7).startsWith("control 13,"));
    }

    private static void waitForNoRecordingsMessage() throws Exception {
        // The null check comes first because no dialog may have been shown yet while the wait
        // polls; String.valueOf turns a missing message into text so equals can compare it.
        AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "There are no recordings for this date & time."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
    }

    @Test
    public void timeWithoutRecordingsIsReported() throws Exception {
        FullscreenCameraActivity camera = openEntrance().get();
        // 12:30 lies between camera 1's recording periods, 8:00-12:00 and 13:00-18:00, so no
        // recording covers it.
        playAt(camera, today(12, 30));
        waitForNoRecordingsMessage();
    }

    @Test
    public void timeNotLocatedForLackOfAReplyIsReported() throws Exception {
        FullscreenCameraActivity camera = openEntrance().get();
        // Stopping the server after the screen is open leaves the playback request unanswered; the
        // same message as for a time without recordings must appear.
        mServer.stop();
        playAt(camera, today(9, 30));
        waitForNoRecordingsMessage();
    }

    @Test
    public void olderServerTimeNotLocatedForLackOfAReplyIsReported() throws Exception {
        serveChanged("server.tsv", "5.5.20.4", "5.5.14.1");
        FullscreenCameraActivity camera = openEntrance().get();
        mServer.stop();
        playAt(camera, today(9, 30));
        waitForNoRecordingsMessage();
    }

    @Test
    public void timelineShowsTheDaysRecordedMinutesOnceTheServerAnswers() throws Exception {
        FullscreenCameraActivity camera = openEntrance().get();
        Calendar time = today(11, 50);
        // the days fail to load while the server is down, and load when playback is chosen again
        mServer.stop();
        playAt(camera, time);
        // Waits until no AsyncTask is running on the shared pool, so the failed load has ended
        // before the server returns; idleMainLooper then runs whatever it posted to the main
        // thread.
        AppDriver.waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        ShadowLooper.idleMainLooper();
        serveAgain(new File("stubs/data"));
        playAt(camera, time);
        final TimelineView timeline = (TimelineView) camera.findViewById(R.id.timeline);
        // An offscreen strip receives the timeline's drawing on each poll, erased first so pixels
        // from an earlier draw cannot satisfy the check.
        final Bitmap strip = Bitmap.createBitmap(320, 60, Bitmap.Config.ARGB_8888);
        // two pixels a minute, centred on the time played: 11:40 is recorded, 12:10 is not
        AppDriver.waitUntil(() -> {
            strip.eraseColor(Color.TRANSPARENT);
            timeline.draw(new Canvas(strip));
            // Width 0 means no layout yet. At two pixels a minute, 20 left of centre is 10 minutes
            // before 11:50, so 11:40, inside 8:00-12:00 and drawn green at y=36.
            return timeline.getWidth() > 0 && strip.getPixel(timeline.getWidth() / 2 - 20, 36) == Color.rgb(0, 200, 0);
        }, 10000);
        // 40 right of centre is 20 minutes after 11:50, so 12:10, in the gap before 13:00 and not
        // green.
        assertNotEquals(Color.rgb(0, 200, 0), strip.getPixel(timeline.getWidth() / 2 + 40, 36));
        // This request carries the day with the time written as 00:00:00 AM, a different form from
        // the unpadded times of playback requests.
        assertTrue(mServer.log.contains("50020 1,0,0 | " + day(time) + " 00:00:00 AM,,"));
    }

    /**
     * A server older than 5.5.20.4 plays through Playback_MjpgThread: the stand-in serves a copy of
     * stubs/data with such a version, and the app reaches its command port through a relay that
     * cuts the header fields of its stream.
     */
    @Test
    public void olderServerPlaybackReadsSplitHeadersAndPausesWithTheToggle() throws Exception {
        serveChanged("server.tsv", "5.5.20.4", "5.5.14.1");
        try (ServerSocket peer = new ServerSocket(0)) {
            // cuts inside the length, the camera ID, the time, the file ID, the last frame and the frame index
            AppDriver.relay(peer, mServer, new byte[0], 2, 6, 10, 18, 22, 26);

            FullscreenCameraActivity camera = openEntrance().get();
            final Calendar time = today(9, 30);
            playAt(camera, time);
            final TimelineView timeline = (TimelineView) camera.findViewById(R.id.timeline);
            // Only the timeline is polled here; the drawn pixel is not checked on this path.
            AppDriver.waitUntil(() -> timeline.getCurrentTime().getTimeInMillis() > time.getTimeInMillis() + 1000, 15000);
            assertTrue(timeline.getCurrentTime().getTimeInMillis() < time.getTimeInMillis() + 10000);
            assertTrue(mServer.log.contains("50016 1,0,0 | " + day(time) + " 9:30:0,,"));

            // the toggle pauses the playing stream, plays it again, and pauses it for a step
            for (int id : new int[] { R.id.ctrl_play, R.id.ctrl_play, R.id.ctrl_next })
                camera.findViewById(id).performClick();
            // Five words are awaited, then the whole list is compared, so any extra word fails the
            // test as well.
            AppDriver.waitUntil(() -> controls().size() >= 5, 10000);
            assertEquals("[control 1, control 1, control 3,1, control 1, control 3,1]", controls().toString());
        }
    }

    @Test
    public void slowDragMovesTheTimelineAsFarAsTheFinger() throws Exception {
        FullscreenCameraActivity camera = openEntrance().get();
        playAt(camera, today(10, 0));
        TimelineView timeline = (TimelineView) camera.findViewById(R.id.timeline);
        long t = SystemClock.uptimeMillis();
        // The down event comes before start is read, so a change in time caused by touching down
        // is not counted.
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 30, 0));
        long start = timeline.getCurrentTime().getTimeInMillis();
        // steps of one pixel, half of a minute's two: 60 pixels are 30 minutes
        for (int x = 199; x >= 140; x--)
            timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 - x, MotionEvent.ACTION_MOVE, x, 30, 0));
        assertEquals(30 * 60000, timeline.getCurrentTime().getTimeInMillis() - start);
    }

    /** Today's page of the event log, once loaded. */
    private static ExpandableListView todaysLog(ExpandableAlarmLogViewerActivity log) throws Exception {
        ViewPager pager = (ViewPager) log.findViewById(R.id.log_pager);
        ExpandableListView today = null;
        // Each pager child holds one page's list; the one whose tag equals 89 is kept, the last
        // one if several match.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ExpandableListView list = (ExpandableListView) pager.getChildAt(i).findViewById(R.id.elv1);
            if (Integer.valueOf(89).equals(list.getTag()))
                today = list;
        }
        final ExpandableListView list = today;
        // The adapter is set once the page has loaded, so polling for it waits for the entries.
        AppDriver.waitUntil(() -> list.getExpandableListAdapter() != null, 10000);
        return list;
    }

    /**
     * Opens the camera screen's event log from its menu, chooses today's 8:12 entry of camera 1's
     * motion log (8:12 and 10:45:30) and hands the log's result back to the screen as it returns.
     */
    static void chooseTodaysEightTwelveEvent(ActivityController<? extends android.app.Activity> controller) throws Exception {
        // Order matters: the camera screen is paused and stopped before the log screen opens, then
        // restarted, given the result and resumed, as Android does when an activity started for a
        // result returns.
        android.app.Activity camera = controller.get();
        shadowOf(camera).clickMenuItem(R.id.menu_alarm_log);
        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        // The request code is checked so the result handed back below is the one the screen
        // expects.
        assertEquals(App.INTENT_REQUEST_SELECTED_DATE, request.requestCode);
        controller.pause().stop();

        ExpandableAlarmLogViewerActivity log = AppDriver.open(request.intent);
        ExpandableListView list = todaysLog(log);
        // Group 8 holds the 8am entries; its first child is the 8:12 motion entry.
        list.expandGroup(8);
        // getFlatListPosition turns the packed group and child position into the row index
        // performItemClick needs.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(8, 0)), 0);
        // Choosing an entry must finish the log screen, leaving the result code and intent read
        // below.
        assertTrue(log.isFinishing());

        controller.restart();
        shadowOf(camera).receiveResult(request.intent, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
        controller.resume();
    }

    @Test
    public void eventChosenInTheCameraLogStartsPlaybackAtItsTime() throws Exception {
        chooseTodaysEightTwelveEvent(openEntrance());
        // Today's date with 8:12:0, in the same unpadded form as the 9:30:0 playback line.
        final String locate = "50037 1,0,0 | " + day(Calendar.getInstance()) + " 8:12:0,,";
        AppDriver.waitUntil(() -> mServer.log.contains(locate), 10000);
    }

    @Test
    public void eventLogWithoutACameraShowsNoEntries() throws Exception {
        AppDriver.launch();
        ExpandableListView list = todaysLog(AppDriver.<ExpandableAlarmLogViewerActivity>open(
                new Intent(RuntimeEnvironment.getApplication(), ExpandableAlarmLogViewerActivity.class)));
        // With no enterprise ID in the intent, hour group 8 stays empty even though camera 1 has
        // an 8:12 entry.
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(8));
    }

    @Test
    public void eventLogClosedWhileLoadingLeavesNoDialog() throws Exception {
        AppDriver.launch();
        // The ServerScreensTest helper returns true if a dialog remains after the screen closes
        // while loading; here it must be false.
        assertFalse(ServerScreensTest.dialogLeftByClosingWhileLoading(ExpandableAlarmLogViewerActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ExpandableAlarmLogViewerActivity.class).putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, 1)));
    }

    @Test
    public void videoLogListsOnlyVideoEntries() throws Exception {
        AppDriver.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpandableAlarmLogViewerActivity.class)
                .putExtra(App.INTENT_EXTRA_ENTERPRISE_ID, 1).putExtra(App.INTENT_EXTRA_LOG_TYPE, 2);
        ExpandableListView list = todaysLog(AppDriver.<ExpandableAlarmLogViewerActivity>open(intent));
        // camera 1 has a type-2 video entry at 9:00; its motion entry at 8:12 is left out
        View nine = list.getExpandableListAdapter().getGroupView(9, false, null, list);
        View eight = list.getExpandableListAdapter().getGroupView(8, false, null, list);
        assertEquals("9am (1 entry)", ((TextView) nine.findViewById(R.id.simple_expandable_list_item_2_text1)).getText().toString());
        assertEquals("8am", ((TextView) eight.findViewById(R.id.simple_expandable_list_item_2_text1)).getText().toString());
    }
}
