/*
 * Drives the app under Robolectric against a StandInServer. serve starts the server and saves a
 * connection to it, launch opens the launcher activity and returns the main screen it starts, and
 * relay can sit between the app and the server's command port to split replies into pieces. The
 * wait helpers poll every 20 ms and idle the main looper each time, so work posted to it runs.
 * Call serve or saveConnection before launch; relay expects exactly the one connection saved that
 * way.
 */
package com.welvonex.vimobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvonex.vimobile.data.ConnectionInfo;
import com.welvonex.vimobile.data.DataLoaderImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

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
        // Port 0 for both ports; the ports actually used are then read back through getDataPort
        // and getCommandPort, as serve does.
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
        // Each helper opens its own DataLoaderImpl on the test application and closes it when
        // done.
        DataLoaderImpl loader = new DataLoaderImpl(RuntimeEnvironment.getApplication());
        // Connection ID 0, with the host and both ports given twice and fixed test credentials.
        loader.saveConnection(new ConnectionInfo(0, host, host, dataPort, commandPort, host, dataPort, commandPort, "user", "pw"));
        loader.close();
    }

    /**
     * Puts a peer on the given socket in place of the saved connection's command port: it passes
     * each connection on to the server's command port, but writes the prefix ahead of an H.264
     * playback stream (50017) and sends each piece of a reply cut at the offsets given, 20 ms apart,
     * as TCP may deliver it.
     */
    public static void relay(final ServerSocket peer, final StandInServer server, final byte[] prefix, final int... cuts) {
        DataLoaderImpl loader = new DataLoaderImpl(RuntimeEnvironment.getApplication());
        // Removes the first saved connection, which must exist, so the app sees only the one saved
        // next, whose command port is the peer's.
        loader.deleteConnection(loader.getConnections().get(0));
        loader.close();
        saveConnection("127.0.0.1", server.getDataPort(), peer.getLocalPort());
        new Thread(() -> {
            try {
                // Accepts until peer.accept throws, which happens once the test closes the peer;
                // each app connection gets a fresh socket to the server and its own thread.
                while (true) {
                    Socket app = peer.accept(), to = new Socket("127.0.0.1", server.getCommandPort());
                    new Thread(() -> pass(app, to, prefix, cuts)).start();
                }
            } catch (IOException e) {
                // the test closed the peer
            }
        }).start();
    }

    private static void pass(Socket app, Socket server, byte[] prefix, int[] cuts) {
        try (Socket a = app; Socket s = server) {
            // Nagle's delay is off, so small cut pieces are sent at once rather than held back and
            // merged.
            a.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(a.getInputStream());
            byte[] head = new byte[5];
            in.readFully(head);
            // The length field is little-endian and counts the five head bytes, so reversing the
            // big-endian read gives it: a head announcing 305 bytes leaves 300 to read as the
            // request.
            byte[] request = new byte[Integer.reverseBytes(ByteBuffer.wrap(head).getInt(1)) - 5];
            in.readFully(request);
            // The request is forwarded whole before anything else, and the check for 50017 below
            // sees all of it.
            s.getOutputStream().write(head);
            s.getOutputStream().write(request);
            // Anything the app sends later is copied to the server on a separate thread while this
            // thread handles the reply.
            new Thread(() -> { try { in.transferTo(s.getOutputStream()); } catch (IOException e) { } }).start();
            OutputStream out = a.getOutputStream();
            // The prefix reaches the app before any reply byte, and only for requests containing
            // the text >50017<.
            if (new String(request, "UTF-8").contains(">50017<"))
                out.write(prefix);
            byte[] piece = new byte[1 << 16];
            for (int n; (n = s.getInputStream().read(piece)) > 0; ) {
                int from = 0;
                // Offsets apply within each read and must ascend; those at or beyond the bytes
                // read are skipped. For 100 bytes read with cuts 10 and 50, the app gets 10, 40
                // and 50 bytes, 20 ms apart.
                for (int cut : cuts) {
                    if (cut >= n)
                        break;
                    out.write(piece, from, cut - from);
                    Thread.sleep(20);
                    from = cut;
                }
                out.write(piece, from, n - from);
            }
        } catch (Exception e) {
            // either side closed
        }
    }

    /** Idles the main looper until the activity has started another one, and returns its intent. */
    public static Intent waitForStart(Activity activity, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Runs what is queued on the main looper, such as results posted from background
            // tasks, before checking for a started activity.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(20);
        }
        // Reached only after the timeout, since the loop returns as soon as an intent appears.
        throw new AssertionError("no activity started by " + activity);
    }

    /** Idles the main looper until the condition holds. */
    public static void waitUntil(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the deadline, so one that already holds returns without
        // idling.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Starts the intent's activity and brings it up to the resumed state. */
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // Loads the class named by the intent's component, so the intent must name its activity
        // explicitly.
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
        // Clears App's static mCache by reflection, so each launch starts with an empty memory
        // cache.
        java.lang.reflect.Field cache = App.class.getDeclaredField("mCache");
        cache.setAccessible(true);
        cache.set(null, null);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity start = open(launcher);
        // The launcher gets 30 s to load the servers and start the next screen.
        return open(waitForStart(start, 30000));
    }
}
