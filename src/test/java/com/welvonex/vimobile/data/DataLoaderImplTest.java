/*
 * Takes one saved connection through DataLoaderImpl's whole life under Robolectric: save, read it
 * back singly and in the full list, rename and save again, then delete. The assertions fix that
 * saving a record with ID 0 returns a new positive ID. Saving a record that already has an ID
 * updates it in place, keeping the ID and the count at one.
 */
package com.welvonex.vimobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderImplTest {
    @Test
    public void savedConnectionRoundTrips() {
        DataLoaderImpl loader = new DataLoaderImpl(RuntimeEnvironment.getApplication());
        // The getters show the argument order: name, LAN address, a port pair, WAN address, WAN
        // pair, user, password. getWanCommandPort reading 5011 shows that the second port of each
        // pair is the command port.
        int id = loader.saveConnection(new ConnectionInfo(0, "Site", "127.0.0.1", 4010, 4011, "wan.host", 5010, 5011, "user", "pw"));
        assertTrue(id > 0);

        ConnectionInfo read = loader.getConnection(id);
        assertEquals("Site", read.getName());
        assertEquals("wan.host", read.getWanAddress());
        assertEquals(5011, read.getWanCommandPort());
        assertEquals("pw", read.getPassword());
        ArrayList<ConnectionInfo> all = loader.getConnections();
        assertEquals(1, all.size());
        assertEquals(id, all.get(0).getID());

        read.setName("Renamed");
        assertEquals(id, loader.saveConnection(read));
        assertEquals("Renamed", loader.getConnection(id).getName());
        assertEquals(1, loader.getConnections().size());

        // deleteConnection takes the object rather than the ID and is expected to report true for
        // an existing record. After it, getConnection is expected to give null rather than throw.
        assertTrue(loader.deleteConnection(read));
        assertNull(loader.getConnection(id));
        assertEquals(0, loader.getConnections().size());
        loader.close();
    }
}
