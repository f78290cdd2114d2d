package com.welvonex.vimobile;

import java.io.File;

import org.junit.After;
import org.junit.Before;

import stubs.StandInServer;

/**
 * Base of the tests that run the app against the stand-in serving stubs/data: each test gets its
 * own server and a saved connection to it, and the server is stopped after the test.
 */
public abstract class StandInTest {
    protected StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = AppDriver.serve(new File("stubs/data"));
    }

    @After
    public void stopServer() {
        mServer.stop();
    }
}
