/*
 * Exercises LegacyCameraActivity, the image-view camera screen, against the test server: live
 * video, playback from a time set in the dialog's own pickers, headers cut by a relay, playback
 * dropped by the server, playback started from the event log, and PTZ moves and presets. Each test
 * opens the screen from the app's camera list, and the controller is kept in mCamera so
 * closeCamera can pause, stop and destroy it afterwards; mRelay likewise holds any relay socket to
 * close. Checks read the shown bitmap's centre colour, the timestamp text and how often a line
 * appears in mServer.log.
 */
package com.welvonex.vimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LegacyCameraTest extends StandInTest {
    /**
     * Set by openCamera; stays null in tests that open no camera, which closeCamera checks.
     */
    private ActivityController<LegacyCameraActivity> mCamera;
    private ServerSocket mRelay;

    /** Runs before the stand-in is stopped. */
    @After
    public void closeCamera() throws IOException {
        if (mCamera != null)
            mCamera.pause().stop().destroy(); // ends the screen's stream task
        if (mRelay != null)
            mRelay.close();
    }

    /** Clicks a camera in the started app's camera list and opens the screen it starts. */
    private LegacyCameraActivity openCamera(String name) throws Exception {
        Activity_Main main = AppDriver.launch();
        ListView cameras = MainScreenTest.showDirectory(main, DirectoryFragment.DIRECTORY_TYPE_CAMERAS);
        // The row is found by the camera's title among the comma-joined titles, so tests name
        // cameras rather than positions.
        int index = Arrays.asList(MainScreenTest.titles(cameras).split(",")).indexOf(name);
        cameras.performItemClick(null, index, cameras.getAdapter().getItemId(index));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The camera list must start LegacyCameraActivity; the screen is then built from that same
        // intent.
        assertEquals(LegacyCameraActivity.class.getName(), intent.getComponent().getClassName());
        mCamera = Robolectric.buildActivity(LegacyCameraActivity.class, intent).setup();
        return mCamera.get();
    }

    private static Bitmap shownImage(LegacyCameraActivity activity) {
        ImageView view = (ImageView) activity.findViewById(R.id.imageViewCamera);
        // Null until a BitmapDrawable is set, which the tests take as the first frame having
        // arrived.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static void assertColour(int rgb, Bitmap image) {
        int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        // Blue, green and red (shifts 0, 8 and 16) of the centre pixel must each lie within 8 of
        // the expected value; alpha is not compared. For 0xC03030, a red of 0xBA passes and 0xB0
        // fails.
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals(rgb >> shift & 0xff, pixel >> shift & 0xff, 8);
    }

    private int times(String line) {
        // Server threads add to the log, so it is counted under its lock; Collections.frequency
        // counts only whole-line matches.
        synchronized (mServer.log) {
            return Collections.frequency(mServer.log, line);
        }
    }

    private boolean logged(String line) {
        return times(line) > 0;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, the root included, or null;
        // it reaches the pickers inside the dialog's layout.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void cameraListOpensLiveVideo() throws Exception {
        final LegacyCameraActivity activity = openCamera("Entrance");
        AppDriver.waitUntil(() -> shownImage(activity) != null, 10000);
        assertColour(0xC03030, shownImage(activity));
        assertEquals("Live", ((TextView) activity.findViewById(R.id.txtTimestamp)).getText().toString());
        // One live request for camera 1 must be logged in exactly this form.
        assertTrue(logged("50015 0,0,0 | 1,,"));
    }

    /** Opens camera 1, Entrance, and once its live video shows, plays it from 2024-03-05 9:30 chosen in the playback dialog. */
    private LegacyCameraActivity playEntrance() throws Exception {
        final LegacyCameraActivity activity = openCamera("Entrance");
        AppDriver.waitUntil(() -> shownImage(activity) != null, 10000);
        assertColour(0xC03030, shownImage(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_playback);
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("DateTimePickerDialogFragment")).getDialog();
        // The date and time are set on the dialog's own pickers and its positive button is
        // clicked, so the dialog's reading of its pickers is tested too.
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2024, Calendar.MARCH, 5);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final TextView stamp = (TextView) activity.findViewById(R.id.txtTimestamp);
        // The timestamp changes from Live to frame times; the prefix stops at the tens of seconds,
        // so any frame from 9:30:00 to 9:30:09 passes.
        AppDriver.waitUntil(() -> stamp.getText().toString().startsWith("2024-03-05 09:30:0"), 20000);
        assertColour(0xC03030, shownImage(activity));
        return activity;
    }

    @Test
    public void playbackFromChosenTimeShowsRecordedFrames() throws Exception {
        playEntrance();
        assertTrue(logged("50016 1,0,0 | 3/5/2024 9:30:00,,"));
        // The epoch day of the chosen day, 19787, times 100 plus 1 gives 1978701, the first value
        // of the expected line.
        long file = LocalDate.of(2024, 3, 5).toEpochDay() * 100 + 1;
        assertTrue(logged("50012 " + file + ",54000,0 | 3/5/2024,,"));
    }

    @Test
    public void framesWhoseHeadersArriveInPiecesAreShown() throws Exception {
        // each piece of a reply goes in two, its first two bytes and then the rest
        mRelay = new ServerSocket(0);
        // With only the offset 2, each piece of a reply is cut once, as the comment above says.
        AppDriver.relay(mRelay, mServer, new byte[0], 2);
        playEntrance();
    }

    @Test
    public void liveChosenDuringPlaybackStreamsLive() throws Exception {
        LegacyCameraActivity activity = playEntrance();
        shadowOf(activity).clickMenuItem(R.id.menu_live);
        // Opening the screen logged the live request once; choosing Live must log it a second
        // time.
        AppDriver.waitUntil(() -> times("50015 0,0,0 | 1,,") == 2, 10000);
    }

    @Test
    public void playbackDroppedByTheServerEndsAndItsControlsChangeNothing() throws Exception {
        LegacyCameraActivity activity = playEntrance();
        mServer.stop();
        // the stream task has ended once a task queued behind it on the same executor runs
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        // Once the stream task has ended, the play control must leave the speed label at 1x.
        activity.findViewById(R.id.ctrl_play).performClick();
        assertEquals("1x", ((TextView) activity.findViewById(R.id.camera_playback_speed)).getText().toString());
    }

    @Test
    public void eventChosenInTheLogPlaysFromItsTime() throws Exception {
        final LegacyCameraActivity activity = openCamera("Entrance");
        // The helper drives this screen's controller, so mCamera is still the one closeCamera
        // ends.
        CameraScreenTest.chooseTodaysEightTwelveEvent(mCamera);

        final TextView stamp = (TextView) activity.findViewById(R.id.txtTimestamp);
        // SimpleDateFormat pads month, day and hour, unlike the server's request lines, so the
        // stamp must begin with today's padded date and 08:12:0.
        final String start = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 08:12:0";
        AppDriver.waitUntil(() -> stamp.getText().toString().startsWith(start), 20000);
        assertColour(0xC03030, shownImage(activity));
    }

    @Test
    public void ptzArrowSendsMoveAndStop() throws Exception {
        LegacyCameraActivity activity = openCamera("Lobby PTZ");
        View up = activity.findViewById(R.id.imgPtzUp);
        long now = SystemClock.uptimeMillis();
        // Down then up after 100 ms must log two lines for camera 3 that differ only in the last
        // field, 2 and 200.
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.waitUntil(() -> logged("1 3,25,2 | ,,") && logged("1 3,25,200 | ,,"), 10000);
    }

    @Test
    public void presetChoiceSendsRecall() throws Exception {
        final LegacyCameraActivity activity = openCamera("Lobby PTZ");
        // The preset request must be logged first; the menu is then clicked on every poll until a
        // dialog lists two presets.
        AppDriver.waitUntil(() -> logged("50009 3,0,0 | ,,"), 10000);
        AppDriver.waitUntil(() -> {
            shadowOf(activity).clickMenuItem(R.id.menu_presets);
            return ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 2;
        }, 10000);
        // Item 1 is the second preset; its recall must carry number 2 and the name Desk.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.waitUntil(() -> logged("1 3,50,0 | RecallPreset,2,Desk"), 10000);
    }

    @Test
    public void cameraWithoutPtzHasNoPresets() throws Exception {
        LegacyCameraActivity activity = openCamera("Parking");
        // A RoboMenu filled by the screen's own onCreateOptionsMenu lets item visibility be read
        // without an action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_presets).isVisible());
        assertTrue(menu.findItem(R.id.menu_playback).isVisible());
    }
}
