package com.welvonex.vimobile;

import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;
import com.welvonex.vimobile.tcpchannel.NetworkIO;
import com.welvonex.vimobile.tcpchannel.NetworkResponse;

import java.net.InetSocketAddress;

/**
 * One PTZ operation (command 1) for a camera: the camera ID, the speed and the PTZ code
 * (CommandChannelCommand.PTZ_CMD_*) go as the three int parameters, as a preset recall sends its
 * camera ID and speed. Sent on the calling thread.
 */
public class PtzCommand {
    private final ServerConnection mConnection;
    private final int mCameraID;
    private final int mPtzCode;
    private final int mSpeed;

    public PtzCommand(ServerConnection connection, int cameraID, int ptzCode, int speed) {
        mConnection = connection;
        mCameraID = cameraID;
        mPtzCode = ptzCode;
        mSpeed = speed;
    }

    public NetworkResponse send() {
        InetSocketAddress address = new InetSocketAddress(mConnection.getAddress(), mConnection.getCommandPort());
        return NetworkIO.send(new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_PTZ_OPERATION, mConnection,
                mCameraID, mSpeed, mPtzCode, "", "", ""), address);
    }
}
