/*
 * A ConnectionInfo whose name comes from a separate server-name field: getName and setName read
 * and write mServerName instead of the base name.
 */
package com.welvonex.vimobile.data;

public class ConnectionInfoEx extends ConnectionInfo {
    private static final long serialVersionUID = 1L;

    private String mServerName;
    public ConnectionInfoEx(int id, String name, String address, int dataPort,
            int commandPort, String wanAddress, int wanDataPort,
            int wanComamndPort, String userName, String password, String serverName) {
        super(id, name, address, dataPort, commandPort, wanAddress,
                wanDataPort, wanComamndPort, userName, password);
        // A null server name leaves mServerName null, so getName returns null even when a name was
        // passed.
        if (serverName != null) {
            mServerName = serverName;
        }
    }

    @Override
    public String getName() {
        return mServerName;
    }

    @Override
    public void setName(String name) {
        mServerName = name;
    }

}
