/*
 * Declares the data layer's entry points: closing its storage, and getting, saving, deleting and
 * listing stored connection settings.
 */
package com.welvonex.vimobile.data;

import java.util.ArrayList;

public interface DataLoader {
    /**
     * Close the data manager, especially its database.
     */
    public void close();

    public ConnectionInfo getConnection(int id);
    public int saveConnection(ConnectionInfo connection);
    public boolean deleteConnection(ConnectionInfo connection);
    public ArrayList<ConnectionInfo> getConnections();
}
