/*
 * Sends one command-channel request over a fresh TCP connection and collects the entire reply. It
 * returns either the reply bytes or the exception, wrapped in a NetworkResponse.
 */
package com.welvonex.vimobile.tcpchannel;

import com.welvonex.vimobile.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class NetworkIO {
    private static final String TAG = "NetworkIO";

    public static NetworkResponse send(final CommandChannelCommand command, final InetSocketAddress isa) {
        NetworkResponse result;
        Socket socket = new Socket();

        try {
            // The connect and each read wait at most 5000 ms. If the server keeps the connection
            // open without sending, the loop ends with a timeout exception and the bytes read so
            // far are dropped.
            socket.connect(isa, 5000);
            socket.setSoTimeout(5000);

            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            DataInputStream reader = new DataInputStream(socket.getInputStream());

            String soap = command.getSoapEnvelope();

            // With a null envelope nothing is sent, but the reply is still read.
            if (soap != null) {
                final byte[] soapBytes = soap.getBytes("UTF-8");
                final ByteBuffer buf = ByteBuffer.allocate(soapBytes.length + 5);
                // The packet is framed here instead of through command.getByteBuffer. The type
                // byte is always CLIENT_TYPE_MOBILE_HIBANDWIDTH, regardless of the command's own
                // client type.
                buf.put((byte) CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH);
                buf.putInt(Utils.bigToLittleEndian(soapBytes.length + 5));
                buf.put(soapBytes);
                output.write(buf.array());
            }

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int bytesRead;

            // read until the server closes the connection
            while ((bytesRead = reader.read(buffer, 0, buffer.length)) != -1)
                baos.write(buffer, 0, bytesRead);
            baos.flush();
            result = new NetworkResponse(baos.toByteArray(), null);
            output.close();
            reader.close();

            if (socket.isConnected()) {
                socket.close();
            }
        } catch (Exception e) {
            result = new NetworkResponse(null, e);
        } finally {
            // Also closes the socket, and with it its streams, when connect or a read failed.
            try {
                socket.close();
            } catch (Exception e) {
                // do nothing
            }
        }
        return result;
    }
}
