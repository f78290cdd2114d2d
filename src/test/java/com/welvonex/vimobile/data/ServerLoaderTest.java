package com.welvonex.vimobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvonex.vimobile.AppDriver;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerLoaderTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private File mData;
    private StandInServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** A copy of the sample data whose layouts are listed out of priority order. */
    @Before
    public void startServer() throws Exception {
        mData = mFolder.newFolder("data");
        for (File f : new File("stubs/data").listFiles())
            Files.copy(f.toPath(), new File(mData, f.getName()).toPath());
        // Both rows are written in priority order 5 then 1. The expected "Front,All" in
        // loadsEverythingFromTheServer therefore follows Priority, not file order.
        write("layouts.tsv", "LayoutID\tServerID\tLayoutType\tName\tDescription\tCameraList\tLayoutDefault\tSystemDefault\tEnableSecurity\tPriority\tUserID\n"
                + "102\t1\t4\tAll\t2x2\t1,2,3,4\tfalse\tfalse\tfalse\t5\t0\n"
                + "101\t1\t1\tFront\tTwo\t1,2\ttrue\tfalse\tfalse\t1\t0\n");
        mServer = AppDriver.startServer(mData);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(mData, name).toPath(), text.getBytes("UTF-8"));
    }

    private Server load() {
        return ServerLoader.newInstance(new ConnectionInfo(7, "Saved", "127.0.0.1", mServer.getDataPort(), mServer.getCommandPort(),
                "127.0.0.1", mServer.getDataPort(), mServer.getCommandPort(), "user", "pw"));
    }

    private static String names(ArrayList<? extends EnterpriseObject> list) {
        StringBuilder sb = new StringBuilder();
        for (EnterpriseObject o : list)
            sb.append(sb.length() > 0 ? "," : "").append(o.getName());
        return sb.toString();
    }

    private static Calendar today() {
        return Calendar.getInstance();
    }

    @Test
    public void loadsEverythingFromTheServer() {
        Server server = load();
        assertEquals(1, server.getConnection().getConnectionType());
        assertEquals("Stand-in Site", server.getName());
        assertEquals("5.5.20.4", server.getVersion());

        ArrayList<Camera> cameras = ServerLoader.getCamerasFromServer(server, mContext);
        assertEquals("Entrance,Parking,Lobby PTZ,Storage", names(cameras));
        assertEquals(1, cameras.get(0).getServerID());
        assertEquals("Front,All", names(ServerLoader.getLayoutsFromServer(server, mContext)));
        assertEquals("Ground floor,Upper floor", names(ServerLoader.getMapsFromServer(server, mContext)));
        assertEquals(7, ServerLoader.getMapItemsFromServer(server, mContext).size());
        assertEquals("Front door,Back door", names(ServerLoader.getDoorsFromServer(server, mContext)));
        assertEquals("Night watch,Weekend backup", names(ServerLoader.getTasksFromServer(server, mContext)));

        ArrayList<AlarmLogItem> alarms = ServerLoader.getAlarmLog(server, today());
        assertEquals(5, alarms.size());
        assertEquals("09:05:07", alarms.get(0).getTitle());
        ArrayList<AlarmLogItem> motion = ServerLoader.getMotionLog(server, cameras.get(0), today(), mContext);
        assertEquals(2, motion.size());
        assertEquals(1, motion.get(1).getCameraID());
        ArrayList<SystemLogItem> system = ServerLoader.getSystemLog(server, today());
        assertEquals("Service started", system.get(0).getTitle());
        assertEquals(3, system.size());
    }

    @Test
    public void olderServerIsAskedByItsSqlFallbacks() throws Exception {
        write("server.tsv", "ID\tName\tVersion\tSerialNumber\tMaxCameras\tAvailableCameras\tCPUUsage\tMemoryUsage\tMemoryTotal\tDiskSpace\tLivePort\n"
                + "1\tOld Site\t5.5.0.10\tSN\t8\t4\t1.0\t1\t2\t3\t0\n");
        // Loaded after the rewrite, so the server info the app reads carries the old version.
        Server server = load();
        assertEquals("Ground floor,Upper floor", names(ServerLoader.getMapsFromServer(server, mContext)));
        assertEquals(7, ServerLoader.getMapItemsFromServer(server, mContext).size());
        assertEquals(5, ServerLoader.getAlarmLog(server, today()).size());
        Camera entrance = ServerLoader.getCamerasFromServer(server, mContext).get(0);
        assertEquals(2, ServerLoader.getMotionLogFromServer(server, entrance, today(), mContext).size());
        // The log shows that 50032 was still sent for server 1 and that the map query also went
        // out as SQL, logged unescaped as s1.
        assertTrue(mServer.log.toString().contains("50032 1,0,0"));
        assertTrue(mServer.log.toString().contains("SELECT FaciMapID, FacilityName, Width"));
    }

    @Test
    public void unchangedChecksumServesTheCache() throws Exception {
        AppDriver.saveConnection("127.0.0.1", mServer.getDataPort(), mServer.getCommandPort());
        AppDriver.launch();
        // Only requests from the second launch remain in the log.
        mServer.log.clear();
        AppDriver.launch();
        // 50003 is the camera-list code, so its absence means the second launch served cameras
        // from the cache, yet all four are still there.
        assertFalse(mServer.log.toString().contains("50003"));
        assertEquals(4, com.welvonex.vimobile.App.getDataManager().getCameras().size());

        // a renamed camera changes the checksum, and the lists are asked for again
        write("cameras.tsv", new String(Files.readAllBytes(new File("stubs/data/cameras.tsv").toPath()), "UTF-8").replace("Storage", "Store"));
        // The log was not cleared, but the second launch did not send 50003, so any 50003 now
        // comes from this third launch.
        AppDriver.launch();
        assertTrue(mServer.log.toString().contains("50003"));
        assertEquals("Store", com.welvonex.vimobile.App.getDataManager().getCamera(4).getName());
    }

    /** Day 11 with camera 1 and day 1 with camera 11 are cached apart: camera 11 has no events. */
    @Test
    public void logsOfAnotherDayAndCameraAreNotServedFromTheCache() throws Exception {
        // Renumbers Parking from 2 to 11. Camera 1 with day 11 and camera 11 with day 1 would then
        // clash under a key that just joins the digits: "1"+"11" and "11"+"1" both give "111".
        write("cameras.tsv", new String(Files.readAllBytes(new File("stubs/data/cameras.tsv").toPath()), "UTF-8").replace("\n2\tParking", "\n11\tParking"));
        Server server = load();
        ArrayList<Camera> cameras = ServerLoader.getCamerasFromServer(server, mContext);
        Calendar day11 = Calendar.getInstance();
        day11.set(2024, Calendar.JANUARY, 11);
        Calendar day1 = Calendar.getInstance();
        day1.set(2024, Calendar.JANUARY, 1);
        // Filled first, so a key that mixed camera and day would wrongly hand these rows to camera
        // 11 below.
        assertEquals(2, ServerLoader.getMotionLog(server, cameras.get(0), day11, mContext).size());
        assertEquals(1, ServerLoader.getVideoLog(server, cameras.get(0), day11, mContext, 2).size());
        assertEquals(0, ServerLoader.getMotionLog(server, cameras.get(1), day1, mContext).size());
        assertEquals(0, ServerLoader.getVideoLog(server, cameras.get(1), day1, mContext, 2).size());
    }

    @Test
    public void unreachableServerIsStillReturned() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at the end of the try leaves it
        // unbound, so a later connect is refused unless another process takes the port meanwhile.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Server server = ServerLoader.newInstance(new ConnectionInfo(9, "Gone", "127.0.0.1", closedPort, closedPort, "", 0, 0, "", ""));
        assertEquals(0, server.getConnection().getConnectionType());
        assertEquals(9, server.getID());
        assertEquals("Gone", server.getName());
    }

    /** A server that takes the probe and never answers: after the read times out the app hangs up. */
    @Test
    public void silentServerIsHungUpOn() throws Exception {
        // The ServerSocket queues incoming connections in its backlog even before accept is
        // called, so the app's connect succeeds and its probe goes unanswered.
        try (ServerSocket silent = new ServerSocket(0)) {
            int port = silent.getLocalPort();
            // The expected type 0 marks a server that never answered, the same as for a refused
            // port.
            assertEquals(0, ServerLoader.newInstance(new ConnectionInfo(9, "Silent", "127.0.0.1", port, port, "", 0, 0, "", "")).getConnection().getConnectionType());
            // Accepts the app's connection from the backlog only now, after newInstance has
            // returned.
            try (Socket peer = silent.accept()) {
                peer.setSoTimeout(1000);
                // Reads until end of stream, which comes only once the app has closed its side. If
                // the socket were still open, a read would throw SocketTimeoutException after 1000
                // ms and fail the test.
                while (peer.getInputStream().read() != -1)
                    ;
            }
        }
    }
}
