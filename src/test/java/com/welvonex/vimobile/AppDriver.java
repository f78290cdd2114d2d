package com.welvonex.vimobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvonex.vimobile.data.ConnectionInfo;
import com.welvonex.vimobile.data.DataLoaderImpl;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/**
 * Test helper: starts the stand-in server on free ports, saves a connection to it, starts the
 * app as its launcher does and follows the screens it opens.
 */
public class AppDriver {
    public static StandInServer startServer(File dataDir) throws Exception {
        StandInServer server = new StandInServer(dataDir, 0, 0);
        server.start();
        return server;
    }

    /** Starts the stand-in on the data folder and saves a connection to it. */
    public static StandInServer serve(File dataDir) throws Exception {
        StandInServer server = startServer(dataDir);
        saveConnection("127.0.0.1", server.getDataPort(), server.getCommandPort());
        return server;
    }

    public static void saveConnection(String host, int dataPort, int commandPort) {
        DataLoaderImpl loader = new DataLoaderImpl(RuntimeEnvironment.getApplication());
        loader.saveConnection(new ConnectionInfo(0, host, host, dataPort, commandPort, host, dataPort, commandPort, "user", "pw"));
        loader.close();
    }

    /** Idles the main looper until the activity has started another one, and returns its intent. */
    public static Intent waitForStart(Activity activity, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started by " + activity);
    }

    /** Idles the main looper until the condition holds. */
    public static void waitUntil(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Starts the intent's activity and brings it up to the resumed state. */
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Starts the launcher activity, lets it load the saved servers and returns the main screen.
     * As in a new process, no thumbnail that an earlier test loaded is left in App's memory cache.
     */
    public static Activity_Main launch() throws Exception {
        java.lang.reflect.Field cache = App.class.getDeclaredField("mCache");
        cache.setAccessible(true);
        cache.set(null, null);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity start = open(launcher);
        return open(waitForStart(start, 30000));
    }
}
