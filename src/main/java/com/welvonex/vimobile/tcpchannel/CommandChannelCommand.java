/*
 * Builds one request for the server's command channel. The constructor captures the credentials, a
 * session ID, three int parameters and three string parameters. getSoapEnvelope fills these into a
 * fixed SOAP XML template, and getByteBuffer wraps the UTF-8 envelope in a binary packet. All
 * fields are final and set once in the constructor, so an instance describes exactly one command
 * and can be serialized any number of times. The public constants supply the client type byte and
 * the numeric codes written into CommandCode; the PTZ_CMD values are not read anywhere in this
 * class.
 */
package com.welvonex.vimobile.tcpchannel;

import android.text.TextUtils;

import com.welvonex.vimobile.data.ServerConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandChannelCommand {

    /**
     * The client type goes out as the first packet byte through a (byte) cast, so only its low
     * eight bits survive; all three values here fit in a byte.
     */
    public static final int CLIENT_TYPE_ACTIVEX = 2;
    public static final int CLIENT_TYPE_MOBILE_LOWBANDWIDTH = 6;
    public static final int CLIENT_TYPE_MOBILE_HIBANDWIDTH = 7;

    /**
     * Command codes are written as decimal text into the CommandCode element. useSecondarySession
     * and the SQL-query escaping in the constructor are the only places this class treats a code
     * specially.
     */
    public static final int CMD_CODE_STREAM_PLAYBACK = 50012;
    public static final int CMD_CODE_STREAM_PLAYBACK_Android = 50017;
    public static final int CMD_CODE_SingleStep_Android = 50018;
    public static final int CMD_CODE_READ_SERVERS_TABLE = 50013;
    public static final int CMD_CODE_STREAM_IMAGES = 50011;
    public static final int CMD_CODE_STREAM_IMAGES_NEW = 50015;
    public static final int CMD_CODE_GET_PRESETS = 50009;
    public static final int CMD_CODE_GET_LAYOUTS = 50010;
    public static final int CMD_CODE_GET_CAMERA_NAME = 50000;
    public static final int CMD_CODE_GET_CAMERA_INFO = 50001;
    public static final int CMD_CODE_GET_SERVER_INFO = 50002;
    public static final int CMD_CODE_GET_CAMERA_LIST = 50003;
    public static final int CMD_CODE_GET_PLAYBACK_INFO_FROM_TIME = 50016;
    public static final int CMD_CODE_GET_ALARM_LOG = 50004;
    public static final int CMD_CODE_GET_SYSTEM_LOG = 50005;
    public static final int CMD_CODE_GET_VIDEO_FILES_PROFILE = 50006;
    public static final int CMD_CODE_GET_VIDEO_FRAMES = 50007;
    public static final int CMD_CODE_GET_VIDEO_FILE_FROM_TIME = 50008;
    public static final int CMD_CODE_GET_SERVER_MAPS = 50032;
    public static final int CMD_CODE_GET_SERVER_MAP_ITEMS = 50033;
    public static final int CMD_CODE_GET_DAILY_ALARM_LOG_BY_USER = 50034;
    public static final int CMD_CODE_GET_DAILY_MOTION_LOG_BY_USER = 50035;
    public static final int CMD_CODE_GET_FRAME_INDEX_FROM_TIME = 50037;
    public static final int CMD_CODE_GET_VIDEO_LOG = 422;
    public static final int CMD_CODE_GET_DAYMINUTE_TICKER = 324;
    public static final int CMD_CODE_GET_THUMBNAIL = 370;
    public static final int CMD_CODE_VIDEO_EVENT_TIME_TO_FRAME_INDEX = 375;
    public static final int CMD_CODE_GET_FACILITY_MAP = 506;
    public static final int CMD_CODE_SET_FACILITY_MAP = 508;
    public static final int CMD_CODE_DELETE_FACILITY_MAP = 509;
    public static final int CMD_CODE_GET_ALL_FACILITY_MAPS = 507;
    public static final int CMD_CODE_GET_ALL_SERVER_LAYOUTS = 510;
    public static final int CMD_CODE_GET_SERVER_LAYOUT = 511;
    public static final int CMD_CODE_DELETE_SERVER_LAYOUT = 512;
    public static final int CMD_CODE_PTZ_OPERATION = 1;
    public static final int CMD_CODE_SERVER_CONNECTION_TEST = 411;
    public static final int CMD_CODE_TOOLBAR_BUTTON_PRESSED = 700;
    public static final int CMD_CODE_SQL_QUERY = 50014;
    public static final int CMD_CODE_GetOneDayTimeLineInfo = 50020;
    public static final int CMD_CODE_SET_DOOR_STATE_BY_ID = 61010;
    public static final int CMD_CODE_GET_DOOR_STATE_BY_ID = 61020;
    public static final int CMD_CODE_GET_PERMITTED_DOOR_ITEMS = 61030;


    public static final int CMD_CODE_GET_TASKS = 51100;

    public static final int PTZ_CMD_LoadPresets = 0;
    public static final int PTZ_CMD_Stop = 5;
    //continuous movement
    public static final int PTZ_CMD_UpperLeft = 1;
    public static final int PTZ_CMD_TiltUp = 2;
    public static final int PTZ_CMD_UpperRight = 3;
    public static final int PTZ_CMD_PanLeft = 4;
    public static final int PTZ_CMD_PanRight = 6;
    public static final int PTZ_CMD_LowerLeft = 7;
    public static final int PTZ_CMD_TiltDown = 8;
    public static final int PTZ_CMD_LowerRight = 9;
    public static final int PTZ_CMD_Cycle_Stop = 50;
    public static final int PTZ_CMD_Cycle_Slow = 51;
    public static final int PTZ_CMD_Cycle_Med = 52;
    public static final int PTZ_CMD_Cycle_Fast = 53;
    //Lens functions
    public static final int PTZ_CMD_ZoomIn = 10;
    public static final int PTZ_CMD_ZoomOut = 11;
    public static final int PTZ_CMD_ZoomInStop = 220;
    public static final int PTZ_CMD_ZoomOutStop = 221;

    public static final int PTZ_CMD_FocusNear = 20;
    public static final int PTZ_CMD_FocusFar = 21;
    //auxiliary functions
    public static final int PTZ_CMD_ShutterOpen = 30;
    public static final int PTZ_CMD_ShutterClose = 31;
    //preset functions
    public static final int PTZ_CMD_Preset = 40;
    //continuous move stops
    public static final int PTZ_CMD_TiltUpStop = 200;
    public static final int PTZ_CMD_TiltDownStop = 201;
    public static final int PTZ_CMD_PanLeftStop = 202;
    public static final int PTZ_CMD_PanRightStop = 203;

    public static final int PTZ_CMD_LeftUpStop = 205;
    public static final int PTZ_CMD_RightUpStop = 206;
    public static final int PTZ_CMD_DownLeftStop = 207;
    public static final int PTZ_CMD_DownRightStop = 208;

    /**
     * The template holds the literal placeholders %cc, %uid, %pwd, %cookie_id, %i1 to %i3 and %s1
     * to %s3. getSoapEnvelope substitutes each one with String.replace, which replaces every
     * occurrence.
     */
    private static final String SOAP_ENVELOPE = "<SOAP-ENV:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:clr=\"http://schemas.microsoft.com/soap/encoding/clr/1.0\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body><a1:ClientRequestHeader id=\"ref-1\" xmlns:a1=\"http://schemas.microsoft.com/clr/nsassem/Welvonex.LIB/Welvonex.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\"><CommandCode xsi:type=\"a2:CommandCodes\" xmlns:a2=\"http://schemas.microsoft.com/clr/nsassem/Welvonex.LIB.VITypes/Welvonex.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\">%cc</CommandCode><UID id=\"ref-3\">%uid</UID><PWD>%pwd</PWD><CookieID>%cookie_id</CookieID><m_obj href=\"#ref-4\" /></a1:ClientRequestHeader><a1:CommonCMDHeader id=\"ref-4\" xmlns:a1=\"http://schemas.microsoft.com/clr/nsassem/Welvonex.LIB/Welvonex.LIB%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3Dnull\"><IntParameter1>%i1</IntParameter1><IntParameter2>%i2</IntParameter2><IntParameter3>%i3</IntParameter3><StrParameter1 id=\"ref-5\">%s1</StrParameter1><StrParameter2 id=\"ref-6\">%s2</StrParameter2><StrParameter3 id=\"ref-7\">%s3</StrParameter3></a1:CommonCMDHeader></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    private static final String TAG = "CommandChannelCommand";
    /**
     * Sent as CookieID; it is taken from either the secondary or the primary session of the
     * connection, depending on the command.
     */
    private final int mSessionID;
    private final int mCmd;

    private final int mClientType;

    private final String mUserName;
    private final String mPassword;

    private final int mParam1;
    private final int mParam2;
    private final int mParam3;

    private final String mStr1;
    private final String mStr2;
    private final String mStr3;

    public CommandChannelCommand(final int client_type, final int cmd, final ServerConnection connection, final int param1, final int param2, final int param3, String str1, final String str2, final String str3) {
        mClientType = client_type;
        mCmd = cmd;
        mUserName = connection.getUserName();
        mPassword = connection.getPassword();

        // mCmd must already be assigned at this point, because useSecondarySession decides from
        // the field mCmd. Only CMD_CODE_GetOneDayTimeLineInfo uses the secondary session.
        if (useSecondarySession(cmd))
            mSessionID = connection.getSecondarySessionID();
        else
            mSessionID = connection.getSessionID();
        // Only the SQL query text is HTML-escaped, so characters such as < and & cannot break the
        // XML. str2, str3, and str1 for every other command are inserted unescaped and must
        // already be XML-safe.
        if (cmd == CMD_CODE_SQL_QUERY) str1 = TextUtils.htmlEncode(str1);
        mParam1 = param1;
        mParam2 = param2;
        mParam3 = param3;
        mStr1 = str1;
        mStr2 = str2;
        mStr3 = str3;
    }

    // Packet layout: client type byte, little-endian total length, UTF-8 SOAP envelope.
    public ByteBuffer getByteBuffer() {
        // Returns null if building fails, including when getSoapEnvelope returned null. The
        // buffer's position is left at its end, so callers must use array() or flip() before
        // writing it.
        ByteBuffer buf = null;
        try {
            String soap = getSoapEnvelope();
            byte[] soapBytes = soap.getBytes("UTF-8");
            // The five header bytes, one type byte plus four length bytes, are counted in the
            // length. For example, a 256-byte envelope gives a size of 261.
            int size = soapBytes.length + 5;
            buf = ByteBuffer.allocate(size);
            buf.put((byte) mClientType);
            // getLittleEndian swaps the byte order and putInt then writes big-endian. As a result,
            // 261 (0x00000105) is sent as the bytes 05 01 00 00.
            buf.putInt(getLittleEndian(size));
            buf.put(soapBytes);

        } catch (Exception exInitHeader) {

        }
        return buf;
    }

    /**
     * Returns true only for CMD_CODE_GetOneDayTimeLineInfo, decided from mCmd; the cmd argument is
     * not consulted.
     */
    public boolean useSecondarySession(int cmd) {
        return mCmd == CMD_CODE_GetOneDayTimeLineInfo;
    }

    public String getSoapEnvelope() {
        String result = null;
        try {
            // The credentials are HTML-escaped before insertion, while the session ID and int
            // parameters are plain decimal text. If a String.replace throws, for example on a null
            // string parameter, result keeps the substitutions done so far. It is then returned
            // with the remaining placeholders unfilled.
            result = SOAP_ENVELOPE.replace("%cc", Integer.toString(mCmd));
            result = result.replace("%uid", TextUtils.htmlEncode(mUserName));
            result = result.replace("%pwd", TextUtils.htmlEncode(mPassword));
            result = result.replace("%cookie_id", String.valueOf(mSessionID));
            result = result.replace("%i1", Integer.toString(mParam1));
            result = result.replace("%i2", Integer.toString(mParam2));
            result = result.replace("%i3", Integer.toString(mParam3));
            result = result.replace("%s1", mStr1);
            result = result.replace("%s2", mStr2);
            result = result.replace("%s3", mStr3);
        } catch (Exception ignored) {

        }
        return result;
    }

    /**
     * Reverses the byte order of n: it is written big-endian and read back little-endian, so
     * 0x00000105 becomes 0x05010000.
     */
    private static int getLittleEndian(int n) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(n);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt(0);
    }
}
