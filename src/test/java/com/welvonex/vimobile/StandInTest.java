package com.welvonex.vimobile;

import java.io.File;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/**
 * Base of the tests that run the app against the stand-in serving stubs/data: each test gets its
 * own server and a saved connection to it, and the server is stopped after the test.
 */
public abstract class StandInTest {
    /**
     * Reassigned by serveAgain, so read it again after any restart rather than keeping an earlier
     * reference; stopServer stops whichever instance it holds last.
     */
    protected StandInServer mServer;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        mServer = AppDriver.serve(new File("stubs/data"));
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Stops the stand-in and serves the data folder on its ports, so the saved connection still reaches it. */
    protected void serveAgain(File dataDir) throws Exception {
        mServer.stop();
        // a freed port number may be taken for a moment by an outgoing connection
        for (int i = 0; ; i++) {
            // getLocalPort still returns the old instance's port numbers after stop, so the new
            // instance binds the same two ports the saved connection points at. A BindException is
            // retried every 100 ms and rethrown on the 51st failure, after about five seconds.
            StandInServer server = new StandInServer(dataDir, mServer.getCommandPort(), mServer.getDataPort());
            try {
                server.start();
                mServer = server;
                return;
            } catch (java.net.BindException e) {
                // start binds the command socket before the data socket, so a bind failure on the
                // data port can leave the command socket open; stop closes it before the next try.
                server.stop();
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Serves, on the stand-in's ports, a copy of its data in which one text of a file is replaced. */
    protected File serveChanged(String file, String text, String replacement) throws Exception {
        // A fresh folder under the rule's temporary root, deleted after the test. Files.copy of a
        // directory creates only an empty directory, so only plain files carry over.
        File dir = mFolder.newFolder();
        for (File f : new File("stubs/data").listFiles())
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        Path path = new File(dir, file).toPath();
        Files.write(path, new String(Files.readAllBytes(path), "UTF-8").replace(text, replacement).getBytes("UTF-8"));
        serveAgain(dir);
        return dir;
    }
}
