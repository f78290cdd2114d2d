/*
 * Receives one camera's live video over a TCP data connection, cuts the byte stream into frames,
 * and passes each frame to a hardware decoder or, for MJPEG, draws it straight onto the surface.
 * run() opens the socket, sends one request, then loops: each read is appended to
 * m_TB_TotalBuffer, HandleBuffered finds the 'VA' sign and parses the header into
 * m_DataFrameHeader, and once the whole frame is present ProcessData maps its streaming mode to a
 * FOURCC and decodes it. Any empty or failed read closes the socket and reconnects after a growing
 * delay. Close() stops the loop from another thread and frees the state once the worker has ended.
 */
package com.welvonex.vimobile.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welvonex.vimobile.CameraView;
import com.welvonex.vimobile.Utils;
import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.DataChannelCommand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

@TargetApi(16)
public class LiveStreaming_HWThread extends Thread {
    private static final String TAG = "LiveStreaming_HWThread";
    public Socket m_Socket;
    /**
     * Loop condition for run(), cleared by StopStream() and Close() on other threads; volatile
     * makes the change visible to the receive loop.
     */
    public volatile boolean m_Go;

    /**
     * Upper bound for m_NumGopToWait after repeated decoder failures.
     */
    private final int MaxNumGopToWait = 3;

    private CameraView mCameraView;
    private ServerConnection m_Connection;
    private int m_CameraID;
    private DataFrameHeader m_DataFrameHeader;
    private int m_DataFrameHeaderLen;
    private byte[] m_DataFrameHeaderPtr;
    //for Display
    private Surface m_CurSurface;
    private SurfaceHolder m_CurSurfaceHolder;
    private int m_DisplayWidth;
    private int m_DisplayHeight;
    private int m_CurVideoFcc;
    private int m_CurWidth;
    private int m_CurHeight;
    private double m_CurAspectRatio;
    private Rect m_srcRec;
    private Rect m_dstRec;
    private VideoDecoder m_Dec;
    private DisplayMetrics m_metrics;

    public boolean m_ResetPause;

    /**
     * Number of key frames still to skip before a decoder may run again; each decoder failure
     * raises it by one, capped at MaxNumGopToWait, and each key frame lowers it by one.
     */
    private int m_NumGopToWait;
    /**
     * Consecutive decoder creation failures in VideoFormatChange; while it is above MAXNUMDECINIT,
     * no new decoder is tried there.
     */
    private int m_NumDecInitFails;

    /**
     * Largest number of bytes taken per socket read; it starts at 1024 and can drop to 36 in
     * run().
     */
    private int m_ReceiverBufferSize;

    //buffered info
    private int m_TB_VIStartIndex;
    /**
     * Count of valid bytes at the front of m_TB_TotalBuffer, which is also the index where the
     * next read is appended.
     */
    private int m_TB_CurrentIndex;
    private byte[] m_TB_TotalBuffer;
    /**
     * Current length of m_TB_TotalBuffer; it grows when a header announces a frame that would not
     * fit.
     */
    private int m_AdjustedBufferSize;
    private int m_TB_ThisCameraID;
    /**
     * TotalLength of the frame whose header has been parsed, or 0 while no header is pending; a
     * non-zero value stops run() from searching for a new header.
     */
    private int m_TB_ThisFrameSize;

    /**
     * Length of the 'VA' sign; the header starts this many bytes after the sign.
     */
    private int m_LeftReserved;
    private byte[] m_VIBytes;
    private final int MAXNUMDECINIT = 10;
    /**
     * Consecutive failed reads; it picks the reconnect delay and is cleared after every successful
     * read.
     */
    private long m_ErrorCounter;

    /**
     * Passed to every new decoder; an H.264 decode failure raises it to at most 1, and nothing
     * here lowers it.
     */
    private int m_DefCodecH264Level = 0;


    public LiveStreaming_HWThread(CameraView parent, SurfaceHolder surfaceHolder, ServerConnection connection, int cameraID,
                                  int displayWidth, int displayHeight) {
        m_ReceiverBufferSize = 1024;
        m_AdjustedBufferSize = 100000;

        mCameraView = parent;
        m_Connection = connection;
        m_CameraID = cameraID;
        m_Socket = null;
        m_Go = true;

        m_DisplayWidth = displayWidth;
        m_DisplayHeight = displayHeight;
        m_NumGopToWait = 0;
        m_NumDecInitFails = 0;
        m_CurSurfaceHolder = surfaceHolder;
        if (m_CurSurfaceHolder != null)
            m_CurSurface = m_CurSurfaceHolder.getSurface();
        m_ResetPause = false; //if the current thread has been paused

        m_srcRec = new Rect();
        m_dstRec = new Rect();
        m_CurWidth = m_CurHeight = m_CurVideoFcc = 0;
        m_CurAspectRatio = 1.0;

        m_TB_VIStartIndex = 0;
        m_TB_ThisCameraID = 0;
        m_TB_ThisFrameSize = 0;
        m_TB_CurrentIndex = 0;
        m_TB_TotalBuffer = null;
        m_DataFrameHeader = new DataFrameHeader();
        m_DataFrameHeaderLen = m_DataFrameHeader.HeaderSize; //sizeof(DataFrame.DataFrameHeader)
        m_DataFrameHeaderPtr = new byte[m_DataFrameHeaderLen];

        // Every frame on the stream starts with these two bytes, which SearchArrayInArray looks
        // for.
        m_VIBytes = new byte[2];
        m_LeftReserved = m_VIBytes.length;
        m_VIBytes[0] = (byte) 'V';
        m_VIBytes[1] = (byte) 'A';

        m_ErrorCounter = 0;
        m_Dec = null;
        m_Socket = null;
    }

    public void StopStream() {
        m_Go = false;
    }

    /**
     * Must be called from a thread other than this one, since join() on the current thread would
     * never return.
     */
    public void Close() {
        m_Go = false;
        try {
            // Gives the loop time to see m_Go; closing the socket next makes a blocked read fail,
            // so the loop reaches its m_Go check and exits.
            Thread.sleep(1000);
        } catch (Exception e) {

        }
        CloseSocket();
        // the worker ends before its fields and decoder are freed
        try { join(); } catch (InterruptedException e) { }
        m_DataFrameHeaderPtr = null;
        m_DataFrameHeader = null;
        m_VIBytes = null;
        ReleaseViDisplay();
        ReleaseDecoder();
        ResetVariable();
    }

    private void ReleaseDecoder() {
        if (m_Dec == null)
            return;
        try {
            m_Dec.Close();
        } catch (Exception ex) {
        }
        m_Dec = null;
    }

    /**
     * Builds a decoder for the given size and FOURCC that renders to sfc, and returns null rather
     * than a decoder whose bIsDecValid is false, so callers only test for null. The current
     * m_DefCodecH264Level is passed in, so a level raised after a failure applies to the next
     * decoder.
     */
    protected VideoDecoder GetDecoder(int width, int height, int fcc, Surface sfc) {
        VideoDecoder dec;
        int[] targetType = new int[1];
        short[] bitsPerPixel = new short[1];
        targetType[0] = 0;
        bitsPerPixel[0] = 32;
        dec = new VideoDecoder(width, height, fcc, targetType[0], bitsPerPixel[0], sfc, m_DefCodecH264Level);
        if (null != dec && !dec.bIsDecValid) {
            dec.Close();
            dec = null;
        }
        return dec;
    }

    /**
     * Replaces the decoder when the FOURCC changes, using the size ProcessData has already stored.
     * m_CurVideoFcc changes only on success, so a failed attempt is retried on the next frame with
     * the same FOURCC, up to 11 failures in a row. For MJPEG the old decoder is released, none is
     * built, and m_CurVideoFcc keeps its old value, so each MJPEG frame comes back here and finds
     * nothing to release.
     */
    private void VideoFormatChange(int newFcc) {
        if (newFcc == m_CurVideoFcc) {
            return;
        }
        ReleaseDecoder();

        if (m_Dec == null && m_NumDecInitFails <= MAXNUMDECINIT) {
            if (MediaShare.FOURCC_MJPG != newFcc) {
                m_Dec = GetDecoder(m_CurWidth, m_CurHeight, newFcc, m_CurSurface);
                if (null == m_Dec) {
                    m_NumDecInitFails++;
                } else {
                    m_NumDecInitFails = 0;
                    m_CurVideoFcc = newFcc;
                }
            }
        }
    }

    private void ReleaseViDisplay()
    {
        m_srcRec = null;
        m_dstRec = null;
        m_metrics = null;
    }

    /**
     * Shuts down both directions before closing, so a read blocked in run() returns; errors are
     * ignored because the socket is dropped either way. It leaves m_Socket null, which run() tests
     * before reading.
     */
    private void CloseSocket() {
        if (m_Socket == null) {
            return;
        }
        try {
            if (m_Socket.isConnected()) {
                m_Socket.shutdownInput();
                m_Socket.shutdownOutput();
            }
        } catch (Exception ex) {
        }
        try {
            m_Socket.close();
        } catch (Exception ex) {
        }
        m_Socket = null;
    }

    /**
     * Replaces any existing socket and connects with a 5-second timeout. Any exception returns
     * false instead of throwing, and m_Socket may then hold an unconnected socket.
     */
    private boolean OpenSocket(InetSocketAddress socketInfo) {
        boolean result = false;

        try {
            if (m_Socket != null) {
                CloseSocket();
            }

            m_Socket = new Socket();
            m_Socket.connect(socketInfo, 5000);

            result = m_Socket.isConnected();
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    // Returns the start index of LocationByte within MasterData[MasterDataStartIndex..MasterDataLen], or -1
    private int SearchArrayInArray(byte[] MasterData, int MasterDataStartIndex, int MasterDataLen, byte[] LocationByte) {
        int result = -1;
        int k = 0;

        // MasterDataLen is the last index searched, inclusive. Trace for 'VA' in V,V,A from 0: i=0
        // matches (k=1); i=1 fails, so i steps back to 0 and the loop moves on to 1; i=1 and i=2
        // match, k=2, and the result is 2-2+1=1.
        for (int i = MasterDataStartIndex; i <= MasterDataLen; i++) {
            if (MasterData[i] == LocationByte[k]) {
                k++;
            } else {
                i -= k; // the next try starts one byte after this one's start
                k = 0;
            }
            if (k == LocationByte.length) {
                result = i - k + 1;
                break;
            }
        }
        return result;
    }

    /**
     * Drops everything buffered: the next read lands at index 0 and the next header search starts
     * afresh. The old bytes stay in the array but count as empty.
     */
    protected void ResetVariable() {
        m_TB_CurrentIndex = 0;
        m_TB_ThisCameraID = 0;
        m_TB_ThisFrameSize = 0;
        m_TB_VIStartIndex = 0;
    }

    /**
     * Returns a new array of newLen, or null when the lengths are equal. Old bytes are copied only
     * when asked and only when the array grows; otherwise the new array is all zeros. Callers pass
     * origLen 0 to get a fresh buffer with nothing copied.
     */
    protected byte[] ReAllocateByteArray(byte[] origArray, int origLen, int newLen, boolean copyOrigValue) {
        byte[] result = null;
        if (newLen == origLen)
            return null;
        result = new byte[newLen];
        if (copyOrigValue && origArray != null && origLen > 0 && origLen < newLen) {
            System.arraycopy(origArray, 0, result, 0, origLen);
        }
        return result;
    }

    /**
     * Finds the first 'VA' sign in TB_TotalBuffer from the start index through TB_TotalBufferLen
     * inclusive. When the full 16-byte header after the sign is present, it parses the header into
     * m_DataFrameHeader and records the frame's size and camera. It returns false if there is no
     * sign, the header is incomplete, or TotalLength is below 20 (2 sign + 16 header + 2 trailer
     * bytes). In every case m_TB_VIStartIndex is left at the found index or -1.
     */
    protected boolean HandleBuffered(byte[] TB_TotalBuffer, int TB_TotalBufferStartIndex, int TB_TotalBufferLen) {

        m_TB_VIStartIndex = SearchArrayInArray(TB_TotalBuffer, TB_TotalBufferStartIndex, TB_TotalBufferLen, m_VIBytes);

        //The sign of the data header 'VA' is found.
        if ((m_TB_VIStartIndex >= 0)) {

            //Make sure that the data length received is enough for the data header
            if (TB_TotalBufferLen > (m_TB_VIStartIndex + m_DataFrameHeaderLen + m_LeftReserved)) {

                //Copy the DataFrameHeader from received data
                if (m_DataFrameHeaderPtr == null) {
                    m_DataFrameHeaderPtr = new byte[m_DataFrameHeaderLen];
                }
                // The header starts right after the sign, so a sign at index 100 puts the header
                // at bytes 102 to 117.
                System.arraycopy(TB_TotalBuffer, m_TB_VIStartIndex + m_LeftReserved, m_DataFrameHeaderPtr, 0, m_DataFrameHeaderLen);

                //read data header
                VIBitConverter bitConverter = new VIBitConverter();
                // Offsets follow the DataFrameHeader layout: ints at 0 and 4, bytes at 8 and 9,
                // shorts at 10, 12 and 14, with all multi-byte values little-endian.
                m_DataFrameHeader.TotalLength = bitConverter.toInt(m_DataFrameHeaderPtr, 0, VIBitConverter.FLAG_LITTLEENDIAN);
                m_DataFrameHeader.CameraID = bitConverter.toInt(m_DataFrameHeaderPtr, 4, VIBitConverter.FLAG_LITTLEENDIAN);
                m_DataFrameHeader.StreamingMode = m_DataFrameHeaderPtr[8];
                m_DataFrameHeader.KeyFlag = m_DataFrameHeaderPtr[9];
                m_DataFrameHeader.FrameWidth = bitConverter.toShort(m_DataFrameHeaderPtr, 10, VIBitConverter.FLAG_LITTLEENDIAN);
                m_DataFrameHeader.FrameHeight = bitConverter.toShort(m_DataFrameHeaderPtr, 12, VIBitConverter.FLAG_LITTLEENDIAN);
                m_DataFrameHeader.MotionTime = bitConverter.toShort(m_DataFrameHeaderPtr, 14, VIBitConverter.FLAG_LITTLEENDIAN);

                //the total length has to cover at least the sign, the data header and the trailer
                if (m_DataFrameHeader.TotalLength < m_LeftReserved + m_DataFrameHeaderLen + 2) {
                    return false;
                }

                m_TB_ThisFrameSize = m_DataFrameHeader.TotalLength;
                m_TB_ThisCameraID = m_DataFrameHeader.CameraID;
                return true;
            }

        }
        return false;
    }

    /**
     * Stores a new display size for later scaling; a zero or negative width or height is ignored.
     */
    public void UpdateNewDisplaySize(int newDispWidth, int newDispHeight) {
        if ((newDispWidth > 0) && (newDispHeight > 0)) {
            if ((newDispWidth != m_DisplayWidth) || (newDispHeight != m_DisplayHeight)) {
                m_DisplayWidth = newDispWidth;
                m_DisplayHeight = newDispHeight;
            }
        }
    }

    /**
     * Shrinks the surface along one axis to match the video's aspect ratio and fixes the holder to
     * that size. Example: a 1920x1200 display with 1280x720 video gives ratios 1.5 and 1.667, so
     * the height becomes 1920 / 1.778, about 1080. The result overwrites m_DisplayWidth/Height, so
     * later calls start from the shrunk size, and aspect changes under 0.05 are skipped.
     */
    protected void AdjustSurfaceAspectio(int videoWidth, int videoHeight)
    {
        int newSurfaceWidth, newSurfaceHeight;
        double curWRatio, curHRatio;

        if ((m_DisplayWidth == 0) || (m_DisplayHeight == 0) ||
                (videoHeight == 0) || (videoWidth == 0)) {
            return;
        }
        //if new aspect ratio is too close to the current one, not go further at all
        //to speed up
        if (Math.abs(m_CurAspectRatio - ((double) videoWidth / (double) videoHeight)) < 0.05)
            return;

        m_CurAspectRatio = (double) videoWidth / (double) videoHeight;

        newSurfaceWidth = m_DisplayWidth;
        newSurfaceHeight = m_DisplayHeight;

        curWRatio = (double) m_DisplayWidth / (double) videoWidth;
        curHRatio = (double) m_DisplayHeight / (double) videoHeight;
        if (Math.abs(curWRatio - curHRatio) < 0.01) //already same, no need to change
            return;

        if (curWRatio > curHRatio) //display width need to shrink
        {
            //videoWidth / videoHeight == newSurfaceWidth / m_DisplayHeight
            newSurfaceWidth = (int) ((double) m_DisplayHeight * m_CurAspectRatio);
        } else //display height need to shrink
        {
            //videoWidth / videoHeight == m_DisplayWidth / newSurfaceHeight
            newSurfaceHeight = (int) ((double) m_DisplayWidth / m_CurAspectRatio);
        }

        {
            m_DisplayWidth = newSurfaceWidth;
            m_DisplayHeight = newSurfaceHeight;
            if (m_CurSurfaceHolder != null)
                m_CurSurfaceHolder.setFixedSize(m_DisplayWidth, m_DisplayHeight);
        }
    }

    /**
     * Handles one complete frame payload: it maps the streaming mode to a FOURCC, records the
     * picture size, switches decoders on a format change, then either draws MJPEG directly or
     * feeds the hardware decoder. Modes not listed map to FOURCC_RGB, which is 0, so they never
     * trigger a format change.
     */
    protected void ProcessData(byte[] frameData, int frameLen, DataFrameHeader frameHeader)
    {
        int newPicWidth, newPicHeight, newVideoFcc;

        // map the streaming mode to the video FOURCC
        switch (frameHeader.StreamingMode) {
            case 3:
                newVideoFcc = MediaShare.FOURCC_MJPG;
                break;
            case 4:
            case 6:
            case 12:
                newVideoFcc = MediaShare.FOURCC_DIVX;
                break;
            case 8:
                newVideoFcc = MediaShare.FOURCC_H264;
                break;
            case 9:
                newVideoFcc = MediaShare.FOURCC_H263;
                break;
            default:
                newVideoFcc = MediaShare.FOURCC_RGB;
                break;
        }

        newPicWidth = frameHeader.FrameWidth;
        newPicHeight = frameHeader.FrameHeight;

        // The heights 1088 and 608 are replaced by 1080 and 600, and the corrected size is used
        // for the MJPEG source rectangle and for any new decoder.
        if (1920 == newPicWidth && 1088 == newPicHeight)
            newPicHeight = 1080;

        if (800 == newPicWidth && 608 == newPicHeight)
            newPicHeight = 600;

        // Both dimensions must be positive to be stored; VideoFormatChange below reads them, so
        // this step must come first.
        if ((newPicWidth > 0) && (newPicHeight > 0))
            if ((m_CurWidth != newPicWidth) || (m_CurHeight != newPicHeight)) {
                m_CurWidth = newPicWidth;
                m_CurHeight = newPicHeight;
            }

        // The first frame only records its FOURCC, and its decoder is created further down on a
        // key frame; after that, any differing non-zero FOURCC triggers VideoFormatChange.
        if (m_CurVideoFcc == 0)
            m_CurVideoFcc = newVideoFcc;
        else {
            if ((newVideoFcc != 0) && (m_CurVideoFcc != newVideoFcc)) {
                VideoFormatChange(newVideoFcc);
            }
        }

        // MJPEG frames skip the decoder: each is decoded to a Bitmap and scaled from the picture
        // size to the full display size. A decode or draw error drops the frame, and the finally
        // block posts the canvas whenever it was locked.
        if (MediaShare.FOURCC_MJPG == newVideoFcc) {//it is MJPG
            Canvas c = null;
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(frameData, 0, frameLen);
                if ((null != bitmap) && (null != m_CurSurfaceHolder)) {
                    c = m_CurSurfaceHolder.lockCanvas();

                    if ((m_srcRec.right != newPicWidth) || (m_srcRec.bottom != newPicHeight)) {
                        m_srcRec.set(0, 0, newPicWidth, newPicHeight);
                    }

                    if ((m_dstRec.right != m_DisplayWidth) || (m_dstRec.bottom != m_DisplayHeight)) {
                        m_dstRec.set(0, 0, m_DisplayWidth, m_DisplayHeight);
                    }

                    c.drawBitmap(bitmap, m_srcRec, m_dstRec, null);
                }

            } catch (Exception ex) {
            } finally {
                if (null != c)
                    m_CurSurfaceHolder.unlockCanvasAndPost(c);
            }
            return;
        }

        // Trace after one failure: m_NumGopToWait is 1, non-key frames are dropped, and the next
        // key frame lowers it to 0, so that same frame builds a new decoder below.
        if ((m_NumGopToWait != 0) && (frameHeader.IsKey()))//make sure, the decoder is alive
        {
            m_NumGopToWait = Math.max(0, m_NumGopToWait - 1);
        }

        // A decoder is created only on a key frame, so decoding never begins from a non-key frame.
        if ((m_Dec == null) && (m_NumGopToWait == 0) && (frameHeader.IsKey())) {
            m_Dec = GetDecoder(newPicWidth, newPicHeight, newVideoFcc, m_CurSurface);
        }
        if ((m_Dec != null) && (m_NumGopToWait == 0)) {
            int decRet = m_Dec.DecodeOneFrame(frameData, 0, frameLen, 0);
            // only the decoder's 4105 / 4106 results are treated as a decoder failure
            if ((decRet != m_Dec.err_FailToGetInputBuf) && (decRet != m_Dec.err_NeedSwitchToJPEG)) {
                return;
            }

            {
                //release the currently valid decoder
                //fail with this GOP, need to wait until the next GOP
                m_NumGopToWait = Math.min(MaxNumGopToWait, m_NumGopToWait + 1);

                // For H.264, the level passed to the next decoder goes from 0 to 1 and then stays
                // at 1.
                if (newVideoFcc == MediaShare.FOURCC_H264)
                    m_DefCodecH264Level = Math.min(1, m_DefCodecH264Level + 1);

                // The decoder is closed here, and the view is notified through post() instead of
                // being called directly from this receive thread; m_Dec is cleared so the first
                // key frame after the wait builds a fresh one.
                m_Dec.Close();
                mCameraView.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraView.restartOnDecoderFailure();
                    }
                });
                m_Dec = null;
            }

        }
    }

    //Routine to handling data receiving
    @Override
    public void run() {
        Log.d(TAG, "LiveStreaming_HWThread.run()");

        InetSocketAddress socketInfo;
        DataOutputStream bw = null;
        DataInputStream input = null;
        int nLen = 0;
        int packetLen = 0;
        byte[] data;
        byte[] recvBuffer = null;
        int nRestLen;
        int sleepAmount;
        byte[] request = null;

        int[] cameraIds = {m_CameraID};
        int port = m_Connection.getDataPort();
        String address = m_Connection.getAddress();
        socketInfo = new InetSocketAddress(address, port);

        // Without a first connection the thread ends at once; reconnecting happens only inside the
        // loop.
        if (!OpenSocket(socketInfo))//open the streaming connection
        {
            return;
        }

        DataChannelCommand vcmd = new DataChannelCommand(DataChannelCommand.CLIENT_TYPE_ACTIVEX, DataChannelCommand.DATA_CMD_CODE_STREAM, m_Connection, cameraIds);
        try {
            bw = new DataOutputStream(m_Socket.getOutputStream());
            input = new DataInputStream(m_Socket.getInputStream());
            String cmd = vcmd.getSoapEnvelope();
            if (cmd != null) {
                // packet: 1-byte type, 4-byte little-endian total length, UTF-8 payload
                ByteBuffer buffer = ByteBuffer.allocate(cmd.getBytes("UTF-8").length + 5);
                buffer.put((byte) DataChannelCommand.CLIENT_TYPE_ACTIVEX);
                // The length includes the 5-byte prefix, so a 300-byte envelope is sent with
                // length 305.
                buffer.putInt(Utils.bigToLittleEndian(cmd.getBytes("UTF-8").length + 5));
                buffer.put(cmd.getBytes("UTF-8"));
                // Kept so the same request can be sent again after every reconnect.
                request = buffer.array();
                bw.write(request);
            }
        } catch (Exception ex) {
            Log.i(TAG, "Soap request fails -- " + ex.getMessage());
            return;
        }

        // data holds one read, while m_TB_TotalBuffer gathers reads until a whole frame is
        // present, starting at 100000 bytes.
        data = new byte[m_ReceiverBufferSize];
        m_TB_TotalBuffer = new byte[m_AdjustedBufferSize];

        while (m_Go && (!Thread.interrupted())) {
            //nLen = 0 when the connection is closed by peer, 
            nLen = 0;
            // After a failed reconnect m_Socket may be null or unconnected, and nLen then stays 0.
            // A read returning -1 at end of stream, or throwing, likewise leaves nLen at or below
            // 0. Each of these cases leads to the reconnect branch.
            if (m_Socket != null && m_Socket.isConnected()) {
                try {
                    nLen = input.read(data, 0, m_ReceiverBufferSize);
                } catch (Exception ex) {

                }
            }

            if (m_ResetPause) {
                m_ResetPause = false;
            }

            // If nothing was read or the buffer is full, close the current socket and re-open one
            if ((nLen > 0) && (nLen <= m_ReceiverBufferSize)
                    && ((m_TB_CurrentIndex + nLen) < (m_TB_TotalBuffer.length - 1))) {
                {
                    //feed the data into the buffer
                    System.arraycopy(data, 0, m_TB_TotalBuffer, m_TB_CurrentIndex, nLen);
                    // Data is appended only when it leaves at least one spare byte at the end:
                    // with 99000 of 100000 bytes used, a 1024-byte read would reach 100024, which
                    // is not below 99999, so it counts as a failure.
                    m_TB_CurrentIndex += nLen;


                    // Make sure that we have enough room for data header and processing header sign 'VA'
                    if (m_TB_ThisFrameSize == 0 && (m_TB_CurrentIndex > 0) && (1024 <= m_TB_CurrentIndex)) {
                        //Check if any data frame can be processed
                        //m_TB_CurrentIndex, already subtracted by one
                        if (!HandleBuffered(m_TB_TotalBuffer, 0, m_TB_CurrentIndex - 1)) {
                            // No usable header was found in the 1024 or more bytes buffered, so
                            // all of them are dropped. The search ran only with no frame pending,
                            // over indices 0 to m_TB_CurrentIndex - 1, which are exactly the bytes
                            // stored.
                            ResetVariable();
                        } else if (m_TB_ThisFrameSize > m_AdjustedBufferSize - 1024) {
                            int newBufferLen;

                            // Frames of 20000000 - 2048 = 19997952 bytes or more are not buffered;
                            // the state is dropped instead.
                            if (m_TB_ThisFrameSize >= 20000000 - (2 << 10)) {
                                ResetVariable();
                            } else {
                                newBufferLen = m_TB_ThisFrameSize + (2 << 10);

                                m_TB_TotalBuffer = ReAllocateByteArray(m_TB_TotalBuffer, m_AdjustedBufferSize, newBufferLen, true);
                                m_AdjustedBufferSize = newBufferLen;
                            }
                        }


                    }

                    // Determine if there is enough data to form a complete frame, if so, start process
                    if (m_TB_ThisFrameSize > 0 && (m_TB_CurrentIndex >= (m_TB_VIStartIndex + m_TB_ThisFrameSize))) {
                        //obtained all bytes of the data frame
                        //Copying the correct data frame to tmpArray, and then process it
                        try {
                            // The payload leaves out the 2-byte sign, the 16-byte header and the 2
                            // trailing bytes: a TotalLength of 5020 gives 5000 payload bytes,
                            // copied from m_TB_VIStartIndex + 18.
                            packetLen = m_TB_ThisFrameSize - m_DataFrameHeaderLen - m_LeftReserved - 2;
                            // recvBuffer only grows, so a later, smaller frame reuses it, and
                            // packetLen, not the array length, marks the valid bytes.
                            if (recvBuffer == null || recvBuffer.length < packetLen) {
                                recvBuffer = ReAllocateByteArray(recvBuffer, 0, packetLen, false);
                            }
                            System.arraycopy(m_TB_TotalBuffer, //source
                                    m_TB_VIStartIndex + m_LeftReserved + m_DataFrameHeaderLen, //start of the payload
                                    recvBuffer, //destination
                                    0, //index to destination, set it 0 always
                                    packetLen
                            );
                        } catch (Exception ex) {
                            Log.d(TAG, "tmpArray handling error: " + ex.getMessage());
                        }
                        // Passes the header parsed for this frame; it is overwritten only by the
                        // next HandleBuffered call.
                        ProcessData(recvBuffer, packetLen, m_DataFrameHeader);

                        //processed, now to reset some parameters
                        nRestLen = m_TB_CurrentIndex - (m_TB_VIStartIndex + m_TB_ThisFrameSize);
                        // Bytes after this frame belong to the next one and are moved to the
                        // front: with 6000 bytes buffered, the sign at 0 and a 5020-byte frame,
                        // 980 bytes move and the next read appends at 980.
                        if (nRestLen > 0) {
                            // Once more than 10000 bytes are left over, each later read takes at
                            // most 36 bytes; nothing in this class raises the size again.
                            if (nRestLen > 10000) {
                                if (m_ReceiverBufferSize > 36) {
                                    m_ReceiverBufferSize = 36;
                                    data = ReAllocateByteArray(data, 0, m_ReceiverBufferSize, false);
                                }
                            }

                            // recvBuffer, already used by ProcessData, is reused as scratch space
                            // for the leftover bytes.
                            if (recvBuffer == null || recvBuffer.length < nRestLen) {
                                recvBuffer = ReAllocateByteArray(recvBuffer, 0, nRestLen, false);                                
                            }
                            System.arraycopy(m_TB_TotalBuffer, //source
                                    m_TB_VIStartIndex + m_TB_ThisFrameSize, //start of the remaining data
                                    recvBuffer, //destination
                                    0, //index to destination, set it 0 always
                                    nRestLen
                            );

                            System.arraycopy(recvBuffer, 0, m_TB_TotalBuffer, 0, nRestLen);
                            m_TB_CurrentIndex = nRestLen;
                        } else {
                            m_TB_CurrentIndex = 0;
                        }
                        // Clearing the frame size lets a later pass search for a new header, which
                        // happens only once 1024 or more bytes are buffered.
                        m_TB_ThisCameraID = 0;
                        m_TB_ThisFrameSize = 0;
                        m_TB_VIStartIndex = 0;
                    }

                    // Any successful read resets the reconnect back-off.
                    m_ErrorCounter = 0;
                }
            } else {
                if (m_Go) //otherwise it should be the user closing the app
                {
                    // The wait depends on consecutive failures: 0 gives no wait, 1 to 5 give that
                    // many seconds, 6 to 10 give 10 s, and more than 10 give 30 s. It is slept in
                    // 100 ms steps counted from 1, so 3000 ms sleeps 29 steps (2.9 s), and
                    // clearing m_Go cuts it short.
                    sleepAmount = 10000;
                    if (m_ErrorCounter > 10) {
                        sleepAmount = 30000;
                    } else if (m_ErrorCounter <= 5) {
                        sleepAmount = (int) (m_ErrorCounter * 1000);
                    }

                    CloseSocket();
                    //sleep and re-open socket stage
                    if (sleepAmount > 0) {
                        for (int i = 1; i < (int) (sleepAmount / 100d); i++) {
                            try {
                                if (m_Go) {
                                    Thread.sleep(100);
                                } else //not to finish the sleep to act quicker to close the app
                                {
                                    break;
                                }
                            } catch (Exception ex) {

                            }
                        }
                    }
                    if (m_Go) { //otherwise it should be the user closing the app
                        m_ErrorCounter++; //at this point, it may take some time to wait for the damanged connection to be revived.
                        // A new connection has its own stream and needs the request again.
                        if (OpenSocket(socketInfo)) {
                            try {
                                input = new DataInputStream(m_Socket.getInputStream());
                                if (request != null)
                                    m_Socket.getOutputStream().write(request);
                            } catch (Exception ex) {
                            }
                        }
                        // Bytes buffered from the old connection are dropped whether or not the
                        // reconnect worked; a failed reconnect leads back here on the next pass,
                        // with a longer wait.
                        ResetVariable();
                    }
                }
            }
        }
    }
  
    public interface Callback {
        void onDecoderError(int camId);
    }
}
