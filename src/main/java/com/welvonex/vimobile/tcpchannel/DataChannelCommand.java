/*
 * Builds the request for the data channel that asks the server to stream a set of cameras. The
 * constructor copies the user name, password and primary session ID from the connection and turns
 * the camera IDs into SOAP array items. getSoapEnvelope fills these into a fixed template with
 * StreamingMode Automatic. getByteBuffer then frames the envelope with the same type-byte and
 * little-endian-length header used for command-channel requests.
 */
package com.welvonex.vimobile.tcpchannel;

import android.text.TextUtils;

import com.welvonex.vimobile.data.ServerConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataChannelCommand {
    public static final int CLIENT_TYPE_ACTIVEX = 2;
    public static final int DATA_CMD_CODE_STREAM = 2;
    private static final String SOAP_ENVELOPE = "<SOAP-ENV:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:clr=\"http://schemas.microsoft.com/soap/encoding/clr/1.0\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body><a1:ClientRequestHeader id=\"ref-1\" xmlns:a1=\"http://schemas.microsoft.com/clr/nsassem/Welvonex.LIB/Welvonex.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\"><CommandCode xsi:type=\"a2:CommandCodes\" xmlns:a2=\"http://schemas.microsoft.com/clr/nsassem/Welvonex.LIB.VITypes/Welvonex.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\">%cc</CommandCode><UID id=\"ref-3\">%uid</UID><PWD>%pwd</PWD><CookieID>%cookie_id</CookieID><m_obj href=\"#ref-4\" /></a1:ClientRequestHeader><a1:DataRequestHeader id=\"ref-4\" xmlns:a1=\"http://schemas.microsoft.com/clr/nsassem/Welvonex.LIB/Welvonex.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\"><CameraList href=\"#ref-5\" /><StreamingMode>Automatic</StreamingMode></a1:DataRequestHeader><SOAP-ENV:Array id=\"ref-5\" SOAP-ENV:arrayType=\"xsd:int[%i1]\">%s1</SOAP-ENV:Array></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    private static final String TAG = "DataChannelCommand";

    private final int _client_type;
    private final int _cmd;
    private final String _user;
    private final String _pwd;
    private final int _session_id;

    private final int _int1;

    private final String _str1;

    public DataChannelCommand(final int client_type, final int cmd, final ServerConnection connection, final int[] cams) {
        _client_type = client_type;
        _cmd = cmd;
        _user = connection.getUserName();
        _pwd = connection.getPassword();
        _session_id = connection.getSessionID();

        // The item count fills arrayType xsd:int[n]. For cams {3, 7}, this is 2 and _str1 becomes
        // <item>3</item><item>7</item>. An empty array yields int[0] with no items, and a null
        // array throws here.
        _int1 = cams.length;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cams.length; i++) {
            sb.append("<item>");
            sb.append(String.valueOf(cams[i]));
            sb.append("</item>");
        }
        _str1 = sb.toString();
    }

    // Packet layout: client type byte, little-endian total length, UTF-8 SOAP envelope.
    public ByteBuffer getByteBuffer() {
        // Returns null if any step fails. The position is left at the end, so use array() or
        // flip() before writing. For example, a 300-byte envelope gives a size of 305, sent as the
        // bytes 31 01 00 00.
        ByteBuffer buf = null;
        try {
            final String soap = getSoapEnvelope();
            final byte[] soapBytes = soap.getBytes("UTF-8");
            final int size = soapBytes.length + 5;
            buf = ByteBuffer.allocate(size);
            buf.put((byte) _client_type);
            buf.putInt(getLittleEndian(size));
            buf.put(soapBytes);
        } catch (Exception ignored) {
        }

        return buf;
    }

    public String getSoapEnvelope() {
        String result = null;
        try {
            // Only the credentials need escaping; every other value is a decimal number or the
            // item tags built in the constructor.
            result = SOAP_ENVELOPE.replace("%cc", Integer.toString(_cmd));
            result = result.replace("%uid", TextUtils.htmlEncode(_user));
            result = result.replace("%pwd", TextUtils.htmlEncode(_pwd));
            result = result.replace("%cookie_id", Integer.toString(_session_id));
            result = result.replace("%i1", Integer.toString(_int1));
            result = result.replace("%s1", _str1);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Byte swap: writing big-endian and reading back little-endian turns 0x00000131 into
     * 0x31010000.
     */
    private static int getLittleEndian(int i) {
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(i);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt(0);
    }
}
