/*
 * Plays recorded video of one camera from a server and draws it on a surface. run() first asks the
 * server, through a one-shot NetworkIO request, for the file id and frame index that match
 * m_StartTime. It then sends a playback request on its own socket and loops reading 4-byte words:
 * small listed values are control responses, and any other value is a frame size handed to
 * handleFrame. handleFrame parses the frame header, reports frame times to the CameraView and
 * passes the payload to ProcessData, which either draws JPEG bitmaps on the surface canvas or
 * feeds a VideoDecoder. The public Handle* methods run on other threads; they change m_Status and
 * write small integer commands to the same output stream. Close stops the loop, closes the socket,
 * joins the thread, and only then frees the decoder and buffers.
 */
package com.welvonex.vimobile.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welvonex.vimobile.CameraView;
import com.welvonex.vimobile.Utils;
import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;
import com.welvonex.vimobile.tcpchannel.NetworkIO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A worker thread whose fields are written both by run() and by the public Handle* and Set*
 * methods called from other threads. Only m_Go is volatile. m_lock guards socket open and close,
 * and m_BufPoolLock guards the packed-frame pool.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class Playback_HWThread extends Thread 
{
	/**
	 * Seconds without data before run() treats the connection as broken. Each empty read sleeps
	 * 100 ms and adds 0.1, so the limit is reached after about 50 empty passes. HandlePeek also
	 * uses this value: 1 * 5 * 20 gives its 100 ms minimum spacing.
	 */
	private static final  int CONNECTIONBROKENTHRESH = 5;
    /**
     * Values of the first 4-byte word of each server message. run() sends any value not listed
     * here to handleFrame as a frame size.
     */
    private static final int RESPONSE_TYPE_EOF          = 0;                
    private static final int RESPONSE_TYPE_ERROR        = 1;           
    private static final int RESPONSE_TYPE_TIMESTAMPS   = 2;       
    private static final int RESPONSE_TYPE_HEARTBEAT    = 4;      
    private static final int RESPONSE_TYPE_NoRecordedDataOfTheSelectedDay = 8; 
    
    /**
     * Command codes that sendStreamCommand writes as the first integer. Some take arguments:
     * interframe spacing takes a signed speed, trackbar scroll takes the low and high 32 bits of a
     * tick time, and force seek takes file id, frame index and both halves of the time.
     */
    private static final int PLAYBACK_DEFAULT_STATE      = 0x00;
    private static final int PLAYBACK_TOGGLE_PLAY_PAUSE  = 0x01;
    private static final int PLAYBACK_SEEK_TO_FRAME      = 0x02;
    private static final int PLAYBACK_SET_INTERFRAME_SPACING = 0x03;
    private static final int PLAYBACK_SET_INTERFRAME_DELAY    = 0x04;
    private static final int PLAYBACK_TRACKBAR_SCROLL = 0x07;
    private static final int PLAYBACK_FORCE_PAUSE     = 0x08;
    private static final int PLAYBACK_FORCE_CONTINUE  = 0x09;
    private static final int PLAYBACK_SPEEDUP         = 0x0a;
    private static final int PLAYBACK_SLOWDOWN        = 0x0b;
    private static final int PLAYBACK_TRACKBARMOUSEUP = 0x0c;
    private static final int PLAYBACK_FORCESEEK       = 0x0d;
    private static final int PLAYBACK_STEPFORWARD     = 0x0e;
    private static final int PLAYBACK_STEPBACKWARD    = 0x0f;
    private static final int PLAYBACK_SOCKET_CLOSE = 1000;
    
    /**
     * The MAXSPEED should be a power-of-two (PoT)
     */
    private static final int         MAXSPEED              = 16;            
    /**
     * Capacity of the peek history array. When it is full, UpdateRequestedPeekTime shifts out the
     * oldest entry before appending.
     */
    private static final int       NUMMAXCACHEDPEEKTIME = 20;
    /**
     * Upper limit for m_NumGopToWait when a decode returns 4105. ProcessData takes one off the
     * count for each key frame and rebuilds the decoder only when the count is zero.
     */
    private final int			MaxNumGopToWait         = 3;
    
    /**
     * Growth step for the current and packed frame buffers (128 KiB). Because socket chunks are at
     * most 4096 bytes, a single step always covers one chunk.
     */
    private final int       FRMMORESIZE      = (128 * 1024);       
    private final int          BUFMORESIZE        = (128 * 1024);   
    /**
     * Hard cap of 10 MiB for the grown buffers and the frame pool. A frame that reaches this size
     * stops the receive loops.
     */
    private final int          MAXBUFSIZE           = (10 * 1024 * 1024); 

    /**
     * Chunk size for every socket read into m_ReceiverBuf. The constructor allocates the array at
     * this size.
     */
    private int                m_ReceiverBufSize    = 4096;
    
    /**
     * ProcessData and VideoFormatChange try to create a decoder while the failure count is at most
     * this value. Counts 0 through 10 allow 11 failed attempts; a successful creation resets the
     * count to 0.
     */
    private final int         MAXNUMDECINIT         = 10; 
	
    /**
     * Server timestamps are counted in 100 ns ticks, so 10000 ticks make one millisecond. All
     * conversions between ticks and Date or Calendar values divide or multiply by this.
     */
    private static final long TICKS_PER_MILLISECOND = 10000L;
    
    private Context m_context = null; 
    /**
     * Local zone offset for the instant the constructor runs. It is not refreshed, so a
     * daylight-saving change during the session shifts the times that are reported.
     */
    private long	m_TimeZoneOffsetMs = 0;   
    private long	m_cTimeAdjust;    
 
    /**
     * Level passed to each new VideoDecoder. After an H.264 creation or decode failure it is
     * raised and clamped with min(1, ...), so starting from 0 it only ever holds 0 or 1.
     */
    private int				m_DefCodecH264Level = 0;
    
    private long m_CurDispTimeMs = 0; 
    
    private int m_NumValidRequestedPeekTime = 0; 
    private long[] m_RequestedPeekTimeMs = null; 

    /**
     * Serialises socket creation in OpenSocket and teardown in CloseSocket. These run on the
     * worker thread and also from Close().
     */
    private Object m_lock = new Object();     
    
    public Socket         m_Socket;               
    /**
     * Drives the switch in run(). Any state not listed there, such as pause or unknown, makes the
     * loop sleep 50 ms instead of reading. stepbackward also turns the request's speed argument
     * into -1.
     */
    private MediaShare.PlayStatus m_Status;
    /**
     * Number of key frames still to skip before a decoder is rebuilt after a 4105 result.
     */
    private int           m_NumGopToWait = 0;  
	private ServerConnection m_Connection; 
    private CameraView m_CurSfv; 

    private int m_CameraID; 
    private int m_ServerID;
    /**
     * Parallel to m_CurFileID. Index 1 is the current file; index 0 is the file before it when
     * moving forward, and index 2 is the file before it in fast backward. Each slot holds that
     * file's total frame count.
     */
    private int[] m_CurFileNumTotalFrames;

    /**
     * Index of the last frame handed to ProcessData. After a broken connection, run() restarts the
     * request from it, and HandleSeek starts 10 frames before it.
     */
    private  int m_CurDispFrameIndex; 
    
  
    /**
     * Staging buffer that AccumOnePackedFrame fills from the socket before copying one whole
     * packed frame into the pool. Capacity and valid length are tracked in the next two fields.
     */
    private byte[] m_PackedFrameBuf;
    private int   m_PackedFrameBufCapacity; 
    private int   m_PackedFrameBufValidLen;
      
    /**
     * Loop flag for run(). Close() clears it, and so does the no-recorded-data response.
     */
    public volatile boolean m_Go;    
    public boolean     mInitLive;
    private long       m_ErrorCounter; 
    private VideoDecoder m_Dec; 
    private int       m_NumDecInitFails;  
    /**
     * While set, run() sends a playback request on each pass. It is cleared only after a send
     * succeeds, so a failed send is retried on the next pass. SetNewTime and broken-connection
     * recovery set it again.
     */
    private boolean      m_bNewRequest;
    /**
     * Reset to false at the start of run(). Once SendNewPlaybackRequest sets it for a keyonly
     * request, every later request in the session also asks for key frames only.
     */
    private boolean      m_bKeyFrameOnly; 
    
 
    /**
     * File ids, rotated like m_CurFileNumTotalFrames. Slot 1 is the current file, which
     * LocateNewFileStart fills and run() sends in each request.
     */
    private int[] m_CurFileID; 
    /**
     * Start frame for the next playback request. It stays -1 until LocateNewFileStart fills it,
     * and broken-connection recovery overwrites it.
     */
    private int m_CurStartFrameIndex; 

    /**
     * No frame is displayed until a key frame has arrived since the last successful request. run()
     * clears this flag on each successful send, so decoding always restarts from a key frame.
     */
    private boolean      m_bNewKeyFrameArrive; 
    /**
     * Created lazily on the current socket by SendNewPlaybackRequest, and closed and nulled by
     * DisconnectCMDCh. run() skips reading while the input stream is null.
     */
    private DataOutputStream m_outputstream = null;
    private DataInputStream m_inputstream= null;

    
  
    private int[] m_CurDecArgbAry; 
    
  
    /**
     * Current fast-forward and fast-backward multipliers, each 1 at construction and then cycling
     * 2, 4, 8, 16.
     */
    private int               m_FFSpeed;           
    private int               m_FBSpeed;               

    /**
     * Tick time of the last frame time reported to the view. run() resets it to 0, so the first
     * frame with a positive time is always reported.
     */
    private long              m_PrevFrameTimeTick; 
    /**
     * Wall-clock time of the last accepted peek. HandlePeek uses it to drop peeks that come within
     * 100 ms of each other.
     */
    private long              m_PrevPeekTimeMs;
  
    /**
     * Lock for every access to the pool fields below. BufferOnePackedFrame and
     * RetrieveOnePackedFrame take it.
     */
    private Object            m_BufPoolLock; 
    private int               m_FrameBufPoolCapacity; 
    private int               m_FrameBufPoolCurOffset;     
    /**
     * Pool layout: frame i occupies m_FrameBufPoolOffsets[2i] (byte offset) and [2i+1] (length).
     * Frames from CurPickIdx to CurStoreIdx-1 have not been read yet, and CurOffset is the number
     * of bytes in use.
     */
    private byte[]            m_FrameBufPool; 
    private int               m_FrameBufPoolCurPickIdx;
    private int               m_FrameBufPoolMaxNumFrames; 
    private int               m_FrameBufPoolCurStoreIdx;
    private int[]             m_FrameBufPoolOffsets; 
    /**
     * Status sent with every playback event. It is reset to InFileListRange on each frame, set by
     * handleEOF, and set to ConnectionBroken on a timeout.
     */
    MediaShare.PlaybackFileListStatus m_FileStatus;
    
 
    /**
     * Time without data, counted in 0.1 s steps by run() and cleared as soon as any word is read.
     */
    private double            m_NoDataReceivedTimeSec;          
    
    private int               m_CurFrameBufCapacity;
    /**
     * Holds either one frame payload (handleFrame) or one whole packed frame
     * (RetrieveOnePackedFrame). Only the first m_CurFrameBufValidLen bytes are meaningful.
     */
    private byte[]            m_CurFrameBuf; 
    private int               m_CurFrameBufValidLen;
    
    private int               m_CurWidth; 
    private int               m_CurHeight;
    /**
     * Frames per second, taken from the header's tenths value. m_CurFrameDuration is the matching
     * per-frame time in milliseconds, rounded.
     */
    private double            m_CurFrameRate;
    private int               m_CurFrameDuration;
    private int               m_CurVideoFcc; 
    /**
     * When false, requests ask the server for "jpeg" images instead of "original" ones.
     */
    private boolean           m_bEnableHWCodec;   
    private byte[]            m_ReceiverBuf;     
    /**
     * Scratch arrays of 2, 4 and 8 bytes, reused for every header field read from the stream.
     */
    private byte[] m_short_buffer ;   
    private byte[] m_int_buffer ;     
    private byte[] m_lng_buffer ;    
    
    /**
     * The holder supplies the surface. ProcessData reads the surface from it again before each
     * decoder creation, and RenderBmp draws JPEG frames on m_CurSurface.
     */
    private SurfaceHolder       m_CurSurfaceHolder;      
    private Surface             m_CurSurface;                 
    private boolean             m_bDecWithSurface;        
    /**
     * Source and destination rectangles for RenderBmp, reused between frames and changed only when
     * a size changes.
     */
    private Rect                m_srcRec;                 
    private Rect                m_dstRec;                 
    private Calendar  m_StartTime;
    private int       m_DisplayHeight; 
    private int       m_DisplayWidth;     
    private int       m_SingleStepFrameBufCapacity ; 
    private int       m_CurSingleStepFrameLen; 
    private byte[]            m_SingleStepFrameBuf;         
    /**
     * Raw timestamp bytes from the last timestamps response, filled by handleTimestamps.
     */
    private byte[]            m_CurFileTimestamps;
    
    /**
     * Last string passed to SetNewTime, kept only to detect a change.
     */
    private String            m_DateTime;
    private String            m_IpAddress;                 
    private int               m_CMDPort;                        

    private Bitmap            m_CurDecImageBmp;
    private boolean           m_bSwitchFromJpeg;    

    /**
     * Only stores its arguments and allocates buffers; no network I/O happens until start() runs
     * run(). The address and command port are read from the connection once here for the playback
     * socket.
     */
    public Playback_HWThread(CameraView sfv, SurfaceHolder holder, ServerConnection connection, 
    	int cameraID, Calendar startTime, int displayWidth, int displayHeight, Context context,
    	boolean bEnableHWCodec)
    {          
		this.m_bEnableHWCodec = bEnableHWCodec;		
    	// Get the default time zone and calculate m_TimeZoneOffsetMs
		TimeZone tz = TimeZone.getDefault();
		Calendar ucal = GregorianCalendar.getInstance(tz);
		m_TimeZoneOffsetMs = tz.getOffset(ucal.getTimeInMillis());
		// Offset between server ticks (100ns units counted from 0001-01-01) and Java epoch milliseconds,
		// including the local time zone offset
		m_cTimeAdjust = 621355968000000000L + m_TimeZoneOffsetMs * TICKS_PER_MILLISECOND;
		    	
    	m_StartTime = startTime;        
        m_CurSfv = sfv;
        m_context = context;
        m_Connection = connection;
        m_CameraID = cameraID;
        m_Status = MediaShare.PlayStatus.unknown;
        m_IpAddress = m_Connection.getAddress();
        m_CMDPort = m_Connection.getCommandPort();
      	m_DisplayWidth = displayWidth;
      	m_DisplayHeight = displayHeight;

        m_CurFileNumTotalFrames = new int[3];
        for (int i=0;i<3;i++)
        	m_CurFileNumTotalFrames[i] = 0;
        m_DateTime = "";
        
        m_CurSurfaceHolder = holder;
  	    // ProcessData reads the surface from this holder again, so the holder must be non-null for
  	    // hardware-decoded formats.
  	    if (null != m_CurSurfaceHolder)
  	      m_CurSurface = m_CurSurfaceHolder.getSurface();

        m_Go = true; 
        mInitLive = false;
        m_Socket = null;
 
        // ResetBufs nulls the receiver, scratch and pool arrays. It has to run before the
        // allocations below, or those fields would end up null.
        ResetBufs();
        m_ReceiverBuf = new byte[m_ReceiverBufSize];
        
        m_ErrorCounter = 0;
        m_Dec = null;
        m_NumDecInitFails = 0;
        m_bDecWithSurface = true;
        m_srcRec = new Rect();
        m_dstRec = new Rect();
        
        m_bNewRequest = false;
        m_bKeyFrameOnly = false;
        
        m_short_buffer = new byte[2];
        m_int_buffer = new byte[4];
        m_lng_buffer = new byte[8];
        // All three file-id slots start at 0. run() therefore always calls LocateNewFileStart on
        // its first pass.
        m_CurFileID = new int[3]; 
        for (int i=0;i<3;i++)
            m_CurFileID[i] = 0; 
        m_CurStartFrameIndex = -1;
        
        m_SingleStepFrameBuf = null;
        m_SingleStepFrameBufCapacity = 0; 
        m_bNewKeyFrameArrive = false;        
        
        m_outputstream = null;
        m_inputstream= null;
        
  
        m_CurDecImageBmp = null;
        m_CurDecArgbAry = null;
        m_bSwitchFromJpeg = false;    
        
        m_FFSpeed = 1;
        m_FBSpeed = 1; 

        m_PrevPeekTimeMs = 0;
        
   
        m_BufPoolLock = new Object(); 
        // The pool starts at 1 MiB with room for 1024 offset and length pairs, which is 2048 ints.
        m_FrameBufPoolCapacity = (1 << 20); 
        m_FrameBufPoolCurOffset = 0;
        m_FrameBufPool = new byte[m_FrameBufPoolCapacity];
        m_FrameBufPoolCurPickIdx = 0; 
        m_FrameBufPoolMaxNumFrames = (1 << 10); 
        m_FrameBufPoolCurStoreIdx = 0;       
        m_FrameBufPoolOffsets = new int[(m_FrameBufPoolMaxNumFrames << 1)]; 
    } 
    
 // BufferOneFrame: buffering one packed frame into the frame pool
    private boolean BufferOnePackedFrame(byte[] frame, int len)
    {  
        // Appends one packed frame at m_FrameBufPoolCurOffset and records its offset and length
        // pair at CurStoreIdx. It returns false on null or empty input, when growth would pass 10
        // MiB, or on an exception.
        boolean bOK = false;
        if ((null == frame) || (len <= 0))
            return bOK; 

        try
        {
        synchronized(m_BufPoolLock)
    { 
    // drop the frames already picked once too many have accumulated
    if (m_FrameBufPoolCurPickIdx > Math.min(30, (int) (m_CurFrameRate * 10.0)))
    { 
        // Compaction runs once more frames have been picked than min(30, rate × 10); at 25 fps the
        // limit is min(30, 250) = 30. discard_sz is the start offset of the last picked frame; all
        // bytes before it are shifted out, and the unread pairs are moved down to index 0 with
        // discard_sz subtracted from their offsets.
        int discard_sz = m_FrameBufPoolOffsets[((m_FrameBufPoolCurPickIdx - 1) << 1)];   
        System.arraycopy(m_FrameBufPool, discard_sz, m_FrameBufPool, 0, 
        		(m_FrameBufPoolCurOffset - discard_sz));              
        m_FrameBufPoolCurOffset -= discard_sz;
        for (int k=0;k<(m_FrameBufPoolCurStoreIdx - m_FrameBufPoolCurPickIdx);k++)
        { 
            m_FrameBufPoolOffsets[(k << 1)] = (m_FrameBufPoolOffsets[((m_FrameBufPoolCurPickIdx+k) << 1)] - discard_sz);           
            m_FrameBufPoolOffsets[((k << 1) + 1)] = 
            		m_FrameBufPoolOffsets[(((m_FrameBufPoolCurPickIdx+k) << 1) + 1)];           
        } 
        m_FrameBufPoolCurStoreIdx -= m_FrameBufPoolCurPickIdx;
        m_FrameBufPoolCurPickIdx = 0;
    }
 
    // Grows by max(capacity / 4, len). For example, 1 MiB grows to 1.25 MiB for a small frame. If
    // the new size would pass 10 MiB, the frame is rejected and the pool is left unchanged.
    if ((m_FrameBufPoolCurOffset + len) > m_FrameBufPoolCapacity)
    { 
        int delta_sz = Math.max(m_FrameBufPoolCapacity >> 2, len);
        int new_capacity = m_FrameBufPoolCapacity + delta_sz;

        if (new_capacity <= MAXBUFSIZE)
        {
            byte[] newbuf = new byte[new_capacity];
            System.arraycopy(m_FrameBufPool, 0, newbuf, 0, m_FrameBufPoolCurOffset);
            m_FrameBufPool = newbuf; 
            m_FrameBufPoolCapacity = new_capacity;
            newbuf = null; 
        } 
        else return false;
    } 
    // The frame is copied in, so the caller may reuse its buffer straight away.
    System.arraycopy(frame, 0, m_FrameBufPool, m_FrameBufPoolCurOffset, len);    
    m_FrameBufPoolOffsets[(m_FrameBufPoolCurStoreIdx << 1)] = m_FrameBufPoolCurOffset;
    m_FrameBufPoolOffsets[((m_FrameBufPoolCurStoreIdx << 1) + 1)] = len;

    m_FrameBufPoolCurStoreIdx++;
    m_FrameBufPoolCurOffset += len;
    bOK = true;
    
    } // synchronized
        }
        catch (Exception ioe)
        { 
            Log.i("BufferOneFrame fails: ", ioe.getMessage());
        } 
        return bOK; 
    } 
    
    /**
     * On first use it allocates FRMMORESIZE regardless of incr_sz. Later calls add max(incr_sz,
     * FRMMORESIZE), capped at MAXBUFSIZE, and copy the valid bytes across. For example, 128 KiB
     * with a 300 KiB request becomes 428 KiB.
     */
    private boolean AdjustCurFrameBuf(int incr_sz)
    { 
    	int new_capacity = 0;  
        boolean bOK = false; 
    
        if (null == m_CurFrameBuf)
        { 
            m_CurFrameBufCapacity = FRMMORESIZE;
            m_CurFrameBuf = new byte[m_CurFrameBufCapacity];
            m_CurFrameBufValidLen = 0;
        } 
        else
        {
            new_capacity = Math.min(MAXBUFSIZE, m_CurFrameBufCapacity + Math.max(incr_sz, FRMMORESIZE));
            if (new_capacity > m_CurFrameBufCapacity)
            {
                byte[] newbuf = new byte[new_capacity];
                System.arraycopy(m_CurFrameBuf, 0, newbuf, 0, m_CurFrameBufValidLen);
                m_CurFrameBuf = null;
                m_CurFrameBufCapacity = new_capacity; 
                m_CurFrameBuf = newbuf;
                newbuf = null;
            }
        } 
        
        if (new_capacity <= MAXBUFSIZE)
            bOK = true;

        return bOK; 
    }
    
    // RetrieveOneFrame: retrieve the next packed frame from the frame pool
    private boolean RetrieveOnePackedFrame()
    {
        // Copies the frame at CurPickIdx into m_CurFrameBuf, sets the valid length, and advances
        // the pick index. HandlePackedFrame then parses that buffer. The zero-store check is done
        // before the lock is taken.
        boolean bOK = false;
        int buf_sz = -1;
        if (m_FrameBufPoolCurStoreIdx <= 0)
            return bOK;
        
        try
        {
        synchronized (m_BufPoolLock)
    {
    int prev_img_buf_offset = m_FrameBufPoolOffsets[(m_FrameBufPoolCurPickIdx << 1)];
    buf_sz = m_FrameBufPoolOffsets[((m_FrameBufPoolCurPickIdx << 1) + 1)];  

    // The buffer is grown only when it is missing or smaller than this frame. Otherwise the
    // previous contents are overwritten in place.
    if ((null == m_CurFrameBuf) || (buf_sz > m_CurFrameBuf.length))
    { 
        bOK = AdjustCurFrameBuf(buf_sz);
        if (!bOK)
            return bOK; 
    }
     
    System.arraycopy(m_FrameBufPool, prev_img_buf_offset, m_CurFrameBuf, 0, buf_sz);
    m_CurFrameBufValidLen = buf_sz;
    
    m_FrameBufPoolCurPickIdx++;
    bOK = true;
    
    } //synchronized
    }
        catch (Exception ioe)
        {
            Log.i("RetrieveOneFrame", " fails: " + ioe.getMessage());
        }

        return bOK;
    }
    
    /**
     * True when at least 10 stored frames have not yet been picked.
     */
    private boolean TooManyBufferedFrames()
    { 
        return (m_FrameBufPoolCurStoreIdx - m_FrameBufPoolCurPickIdx) >= 10? true : false;
    }

    /**
     * Same growth scheme as AdjustCurFrameBuf(int), applied to the packed staging buffer and its
     * valid length.
     */
    private boolean AdjustPackedFrameBuf(int incr_sz)
    { 
        int new_capacity = 0;  
        boolean bOK = false;

        if (null == m_PackedFrameBuf)
        { 
            m_PackedFrameBufCapacity = FRMMORESIZE;
            m_PackedFrameBuf = new byte[m_PackedFrameBufCapacity];
            m_PackedFrameBufValidLen = 0;
        }
        else
        {
            new_capacity = Math.min(MAXBUFSIZE, m_PackedFrameBufCapacity + Math.max(incr_sz, FRMMORESIZE));
            if (new_capacity > m_PackedFrameBufCapacity)
            {
                byte[] newbuf = new byte[new_capacity];
                System.arraycopy(m_PackedFrameBuf, 0, newbuf, 0, m_PackedFrameBufValidLen);
                m_PackedFrameBuf = null;
                m_PackedFrameBufCapacity = new_capacity;
                m_PackedFrameBuf = newbuf;
                newbuf = null;
            }
        }
        
        if (new_capacity <= MAXBUFSIZE)
            bOK = true;

        return bOK;
    } 
    
    // Receives one packed frame of frm_size bytes and stores it in the frame pool
    private boolean AccumOnePackedFrame(int frm_size)
    {
        // Reads exactly frm_size bytes from the stream in chunks of up to 4096 bytes, then copies
        // them into the pool. It returns false for a missing stream, a zero size, an end of stream
        // before all bytes arrive, a frame of 10 MiB or more, or a full pool.
        boolean bOK = false;
        if ((null == m_inputstream) || (0 == frm_size))
            return bOK; 

        try
        { 
        int len_to_rx = frm_size;
        int received = 0;
        int count = -1;
        int chunk_size = 0;
 
        do
        {
            // The last chunk is trimmed to the bytes still missing. For example, a 10000-byte
            // frame reads 4096, 4096, then 1808.
            chunk_size = Math.min(len_to_rx - received, m_ReceiverBufSize); 
            count = m_inputstream.read(m_ReceiverBuf, 0, chunk_size);
            if (count > 0)
            {
                // don't check-in nor check-out a very big packet (e.g. > 10MB)
                if ((received + count) >= MAXBUFSIZE) 
                    break;
                    
                if ((null == m_PackedFrameBuf) || ((received + count) > m_PackedFrameBuf.length))
                { 
                    // Grows by at least FRMMORESIZE. A failed growth ends the loop, so received
                    // falls short and nothing is buffered.
                    if (!AdjustPackedFrameBuf(count))
                        break; 
                }
                System.arraycopy(m_ReceiverBuf, 0, m_PackedFrameBuf, received, count);
                received += count;
            }
        } while ((count > 0) && (received < len_to_rx )); 
        
        if (received == len_to_rx)
        {
        	bOK = BufferOnePackedFrame(m_PackedFrameBuf, frm_size);
        }
        }
        catch (Exception e)
        { 
            Log.i("AccumOnePackedFrame", " fails: " + e.getMessage());
        } 
        return bOK; 
    }
    
    // [fileid(4)]+[fcc(4)]+[numFrames(4)]+[frame_index(4)]+[timestamp(8)]+[width(2)]+[height(2)]+[framerate(2)]+[codedImage]
    private boolean HandlePackedFrame(boolean bSkipDisplay)
    {
        // Parses the 30-byte header in m_CurFrameBuf at offsets 0, 4, 8, 12, 16, 24, 26 and 28,
        // and applies the same state updates as handleFrame. Its result is false on every path.
        if ((null == m_CurFrameBuf) || (0 == m_CurFrameBufValidLen))
            return false;

        try 
        { 
        int fileid = VIBitConverter.toInt(m_CurFrameBuf, 0, VIBitConverter.FLAG_LITTLEENDIAN);
        boolean b = false;
        
        // On a new file id, fast backward pushes the old id into slot 2; every other state pushes
        // it into slot 0. The frame-count array below is rotated the same way.
        if (fileid != m_CurFileID[1])
        {
            if (m_Status == MediaShare.PlayStatus.fastbackward)
            {
                m_CurFileID[2] = m_CurFileID[1];
                m_CurFileID[1] = fileid;
                m_CurFileID[0] = 0; 
            } 
            else 
            { 
                m_CurFileID[0] = m_CurFileID[1];
                m_CurFileID[1] = fileid;
                m_CurFileID[2] = 0; 
            } 
            b = true; 
        }

        // handle normal frame
        int fcc = VIBitConverter.toInt(m_CurFrameBuf, 4, VIBitConverter.FLAG_LITTLEENDIAN);
        int numFrames = VIBitConverter.toInt(m_CurFrameBuf, 8, VIBitConverter.FLAG_LITTLEENDIAN); 
        if (b)
        {
            if (m_Status == MediaShare.PlayStatus.fastbackward)
            {
                m_CurFileNumTotalFrames[2] = m_CurFileNumTotalFrames[1];
                m_CurFileNumTotalFrames[1] = numFrames;
                m_CurFileNumTotalFrames[0] = 0;
            } 
            else
            { 
                m_CurFileNumTotalFrames[0] = m_CurFileNumTotalFrames[1];
                m_CurFileNumTotalFrames[1] = numFrames;
                m_CurFileNumTotalFrames[2] = 0;
            } 
        } 
        else
        {
            // For the same file, the frame count is taken only while it is still unknown (0).
            if (0 == m_CurFileNumTotalFrames[1])
                m_CurFileNumTotalFrames[1] = numFrames;
        }
 
        int frame_index = VIBitConverter.toInt(m_CurFrameBuf, 12, VIBitConverter.FLAG_LITTLEENDIAN);             
        
        // check if this frame is a keyframe
        b = false;
        // Bit 24 of the frame index marks a key frame, and the real index is the remainder. For
        // example, 16777221 is a key frame with index 5.
        if (frame_index >= (1 << 24))
        { 
            b = true;
            m_bNewKeyFrameArrive = true;
            frame_index -= (1 << 24);
        }

        long file_time = VIBitConverter.toLong(m_CurFrameBuf, 16, VIBitConverter.FLAG_LITTLEENDIAN);
        
        // only report the frame time when it moved by at least one millisecond
        if (file_time > 0)
        { 
            if (Math.abs(m_PrevFrameTimeTick - file_time) >= TICKS_PER_MILLISECOND)
            { 
                m_PrevFrameTimeTick = file_time;
                // Converts server ticks to epoch milliseconds by removing m_cTimeAdjust. Frames
                // less than 10000 ticks (1 ms) apart produce no event.
                Date file_datetime = new Date((file_time - m_cTimeAdjust) / TICKS_PER_MILLISECOND);
                m_CurSfv.TriggerPlaybackEvent(true, file_datetime, m_FileStatus);
            }
        }

        short width = VIBitConverter.toShort(m_CurFrameBuf, 24, VIBitConverter.FLAG_LITTLEENDIAN);
        short height = VIBitConverter.toShort(m_CurFrameBuf, 26, VIBitConverter.FLAG_LITTLEENDIAN);
        
        // Non-positive sizes are ignored. A new size is also pushed into a live decoder.
        if ((width > 0) && (height > 0))
        {
            if ((width != m_CurWidth) || (height != m_CurHeight))
            { 
                m_CurWidth = width;
                m_CurHeight = height; 
                
                if (null != m_Dec)
                { 
                    m_Dec.Width = width;
                    m_Dec.Height = height; 
                } 
            }        
        }

        short frame_rate = VIBitConverter.toShort(m_CurFrameBuf, 28, VIBitConverter.FLAG_LITTLEENDIAN);
        // The rate arrives in tenths: 250 gives 25.0 fps and (int)(1000 / 25 + 0.5) = 40 ms. A
        // rate of 0 gives infinity, which the int cast turns into Integer.MAX_VALUE.
        double d = (double) frame_rate / 10.0; 
        
        if (m_CurFrameRate != d)
        { 
            m_CurFrameRate = d; 
            m_CurFrameDuration = (int) (1000.0 / m_CurFrameRate + 0.5); 
        } 
        
        // The first non-zero fcc is simply adopted. A later, different fcc goes through
        // VideoFormatChange, which rebuilds the decoder. A zero fcc falls to the else branch and
        // clears m_CurVideoFcc.
        if ((m_CurVideoFcc!= 0) && (fcc!= 0))
        { 
            if (m_CurVideoFcc!= fcc)
                VideoFormatChange(fcc);
        } 
        else 
            m_CurVideoFcc= fcc; 
        
        // The payload starts right after the 30 header bytes, so ProcessData gets offset 30 and
        // the valid length minus 30.
        int byte_offset = 4 + 4 + 4 + 4 + 8 + 2 + 2 + 2; 
        int img_frm_sz = m_CurFrameBufValidLen - byte_offset;
        if (m_bNewKeyFrameArrive && !bSkipDisplay)
        { 
            m_CurDispFrameIndex = frame_index;                
            ProcessData(m_CurFrameBuf, byte_offset, img_frm_sz, m_CurVideoFcc, 
				m_CurWidth, m_CurHeight, b);
        }
        
        return false; 
        }
        catch (Exception e)
        {
            Log.i("Fail to handle frame", e.getMessage());
        }

        return false;
    }
    
    /**
     * Non-positive sizes are ignored. RenderBmp uses the stored size as the destination rectangle
     * for JPEG frames.
     */
    public void UpdateNewDisplaySize(int display_width, int display_height)
    { 
        if ((display_width > 0) && (display_height > 0))
        { 
            if ((display_width != m_DisplayWidth) || (display_height != m_DisplayHeight))
            { 
                m_DisplayWidth = display_width;
                m_DisplayHeight = display_height; 
            } 
        } 
    } 

    /**
     * Only a changed string marks a new request. run() then resends a request for the current file
     * id and start index; the string itself is not sent.
     */
    public void SetNewTime(String datetime)
    { 
        if (!TextUtils.equals(datetime, m_DateTime))
        { 
            m_DateTime = datetime; 
            m_bNewRequest = true; 
        } 
    } 
    
    /**
     * Streams are closed first through DisconnectCMDCh, then the socket is shut down and closed
     * under m_lock. Errors are logged, not thrown. Closing the socket also makes a blocked read in
     * run() return or throw.
     */
    private void CloseSocket()
    { 
        if (null == m_Socket)
            return;

        synchronized (m_lock)
        {
            DisconnectCMDCh();
            try
            { 
                if (m_Socket.isConnected() == true)
                { 
                    m_Socket.shutdownInput();
                    m_Socket.shutdownOutput();
                } 
            }
            catch (Exception e)
            { 
                Log.i("CloseSocket", "connection fails to shut down " + e.getMessage());
            } 
            
            try
            { 
                m_Socket.close(); 
            }
            catch (Exception e)
            { 
                Log.i("CloseSocket", "failed to close " + e.getMessage());
            } 
        } 
        m_Socket = null;
        
    } 
    
    /**
     * Any existing socket is closed first, and the connect waits up to 5000 ms. When connect
     * throws, the result is false and m_Socket holds the new, unconnected socket.
     */
    private boolean OpenSocket(InetSocketAddress remoteaddr2)
    { 
        boolean bOK = false; 
        try
        { 
            if (m_Socket != null)
                CloseSocket();
        
            synchronized (m_lock)
            { 
                m_Socket = new Socket();
                m_Socket.connect(remoteaddr2, 5000);
                bOK = m_Socket.isConnected(); 
            }
        }
        catch (Exception e)
        { 
            Log.i("OpenSocket fails", e.getMessage());
        } 
 
        return bOK;
    } 
    
    /**
     * The fields are nulled even when a close throws, so the next request wraps fresh streams
     * around the current socket.
     */
    public void DisconnectCMDCh()
    {        
        try
        {
            if (m_outputstream != null)
                m_outputstream.close();
            if (m_inputstream != null)
                m_inputstream.close();
        }
        catch (Exception e)
        {
            Log.i("Fail to close", "Fail to close in/out stream for CMD ch " + e.getMessage());
        }
        m_outputstream = null;
        m_inputstream = null;
    }
    
    /**
     * Drops every growable buffer and recycles the decoded bitmap. The constructor calls it before
     * allocating, and Close calls it after the thread has ended.
     */
    private void ResetBufs()
    {           
        m_ReceiverBuf = null; 
        m_CurFrameBufCapacity = 0;
        m_CurFrameBuf = null;
        m_CurFrameBufValidLen = 0; 
        m_short_buffer = null;
        m_int_buffer = null;
        m_lng_buffer = null;
        m_SingleStepFrameBuf = null;
        m_SingleStepFrameBufCapacity = 0; 
        m_CurSingleStepFrameLen = 0; 
        m_FrameBufPool = null;
        m_FrameBufPoolCapacity = 0;
        m_FrameBufPoolCurOffset = 0;
        m_FrameBufPoolOffsets = null;
        if (null != m_CurDecImageBmp)
        {
            try
            {
                m_CurDecImageBmp.recycle();
            }catch (Exception e) {};
            m_CurDecImageBmp = null;
        }        
    } 
    
    /**
     * m_Dec is nulled even when closing the decoder throws.
     */
    private void ReleaseDecoder()
    {            
        try
        {
            ResetDecoder();
        }
        catch (Exception e)
        {
            Log.i("Playback_HWThread", "Playback_HWThread decoder fails to close - " + e.getMessage());
        } 
        m_Dec = null; 
    }
    
    /**
     * An interrupt here is caught and logged. Thread.sleep clears the interrupted flag when it
     * throws, so run() then relies on m_Go to stop.
     */
    private void Sleep(long timeout)
    {
        try
        {
            Thread.sleep(timeout);
        }
        catch (Exception e)
        {
            Log.i("Playback_HWThread", "Playback_HWThread fails to terminate : " + e.getMessage());
        }
    }
    
    /**
     * Must be called from a thread other than this one, because join() on the current thread never
     * returns. Closing the socket unblocks a pending read in run(), and join() makes sure run()
     * has finished before the decoder and buffers are freed.
     */
    public void Close()
    { 
        m_Go = false;
        m_bNewRequest = false; 
        // also ends a run() that sets m_Go again after locating the start
        interrupt();

        Sleep(1000); 
        CloseSocket();
        // the worker ends before its decoder and buffers are freed
        try { join(); } catch (InterruptedException e) { }
  
        ReleaseDecoder();
        m_srcRec = null;
        m_dstRec = null; 
        ResetBufs(); 
    } 
    
    /**
     * Builds a "month/day/year hour:minute:second" string, with the month made 1-based and no zero
     * padding. It sends a one-shot get-frame-index request to the command port. Only a reply of
     * exactly 8 bytes is used: file id at 0 and start frame at 4. It succeeds only when the file
     * id is positive.
     */
    private boolean LocateNewFileStart(Calendar tm)
    { 
        boolean bOK = false;
        int m_year, m_month, m_day, m_hour, m_minute, m_second;

        m_year = tm.get(Calendar.YEAR);
        m_month = tm.get(Calendar.MONTH) + 1; 
        m_day = tm.get(Calendar.DAY_OF_MONTH);
        m_hour = tm.get(Calendar.HOUR_OF_DAY);
        m_minute = tm.get(Calendar.MINUTE); 
        m_second = tm.get(Calendar.SECOND);
        
        String datetime = String.valueOf(m_month)+"/"+String.valueOf(m_day)+"/"+String.valueOf(m_year)+" "+
				String.valueOf(m_hour)+":"+String.valueOf(m_minute)+":"+String.valueOf(m_second);

        InetSocketAddress remoteaddr2 = new InetSocketAddress(
				m_Connection.getAddress(), m_Connection.getCommandPort());
        
        CommandChannelCommand cmd = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_ACTIVEX, CommandChannelCommand.CMD_CODE_GET_FRAME_INDEX_FROM_TIME, m_Connection, 
        m_CameraID, 0, 0, datetime, "", "");
              
        NetworkIO network = new NetworkIO();
        
        byte[] buf = network.send(cmd, remoteaddr2).getByteArray();
  		
  		if ((null != buf) && (buf.length == 8))
  		{
  		  m_CurFileID[1] = VIBitConverter.toInt(buf, 0, VIBitConverter.FLAG_LITTLEENDIAN);
  		  m_CurStartFrameIndex = VIBitConverter.toInt(buf, 4, VIBitConverter.FLAG_LITTLEENDIAN);
  		  bOK = (m_CurFileID[1] > 0);
  		} 
        return bOK; 
    }
 
    /**
     * Opens the socket if needed, then writes one message: a stream-type byte, a 4-byte length and
     * the UTF-8 SOAP envelope. The length covers the 5 header bytes too, so a 200-byte envelope
     * gives a 205-byte buffer and a length field of 205. It returns true only after the flush.
     */
    private boolean SendNewPlaybackRequest(int fileid, int startFrameNo, boolean bKeyFrameOnly)
    { 
        boolean bOK = false;    
        try
        {
            if ((m_Socket == null) || (m_Socket.isConnected() == false))        
                if (!OpenSocket(new InetSocketAddress(m_IpAddress, m_CMDPort))) 
                    return bOK;
        }
        catch (Exception e)
        {
            Log.i("Socket connection fails", e.getMessage());
        } 

        // The image type string is "original" or "jpeg", with ",keyonly" appended when only key
        // frames are wanted.
        String sImageType = "original";

        if (!m_bEnableHWCodec)
        { 
            sImageType = "jpeg";
        }														
        
        if (bKeyFrameOnly)
        { 
            sImageType += ",keyonly"; 
            m_bKeyFrameOnly = true;
        } 
        int fast_speed = 0;
        // A speed argument of -1 is sent only when a request is issued in stepbackward; every
        // other state sends 0.
        if (m_Status == MediaShare.PlayStatus.stepbackward)
            fast_speed = -1; 

        CommandChannelCommand cmd = new CommandChannelCommand(CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_STREAM_PLAYBACK_Android, m_Connection, fileid,
	    startFrameNo, fast_speed, "", "", sImageType);
        
        try
        {
            // Streams are created once per socket. CloseSocket nulls them, so a reopened socket
            // always gets new streams.
            if (m_outputstream ==null)
                m_outputstream = new DataOutputStream(m_Socket.getOutputStream());
            if (m_inputstream == null)
                m_inputstream = new DataInputStream(m_Socket.getInputStream());

            String soapString = cmd.getSoapEnvelope();
            if (null != soapString)
            { 
            	byte[] soap_bytes = soapString.getBytes("UTF-8");
            	ByteBuffer buff = ByteBuffer.allocate(1 + 4 + soap_bytes.length);
            	buff.put((byte) CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH);  // streamType
            	buff.putInt(Utils.bigToLittleEndian(soap_bytes.length + 5));
            	buff.put(soap_bytes);
            	m_outputstream.write(buff.array());
            	m_outputstream.flush();
            	bOK = true; 
            } 
            
        }
        catch (Exception e)
        {
            Log.i("Soap request fails", e.getMessage());
        } 
        
        return bOK; 
    } 
    
    @Override
    public void run()
    {
        boolean bOK = false; 
      
        // Every session starts in play with a pending request, and no frame is shown before the
        // first key frame.
        m_bNewRequest = true;
        m_bKeyFrameOnly = false; 

        m_CurFileTimestamps = null;
        m_bNewKeyFrameArrive = false; 
        m_Status = MediaShare.PlayStatus.play;
        m_Go = false;

        Calendar tm = m_StartTime;
        
        // LocateNewFileStart runs only while no current file id is known. A failure reports no
        // recorded data and ends the thread without opening the playback socket.
        bOK = (m_CurFileID[1] != 0);
        if (!bOK)
        {
	      bOK = LocateNewFileStart(tm); 
	      if (!bOK)
	      {
	    	  handleNoRecordedDataOfTheSelectedDay(tm);
	    	  return;
	      }
        } 
        m_FileStatus = MediaShare.PlaybackFileListStatus.InFileListRange;
        bOK = false;   
        m_PrevFrameTimeTick = 0; 
        // m_Go is set only after the start is located. The loop also ends when the thread is
        // interrupted, which is how Close stops a run() that sets it again.
        m_Go = true;
        while (m_Go && !Thread.interrupted() )
        {
        	switch (m_Status)
        	{
        		case play:
        		case fastbackward:
        		case fastforward:
        		case stepforward:
        		case stepbackward:
        		case peek:
        			if (m_bNewRequest)
        			{
           					bOK = SendNewPlaybackRequest(m_CurFileID[1], m_CurStartFrameIndex, m_bKeyFrameOnly);
          					if (bOK)
          					{ 
          						m_bNewRequest = false;
          						m_bNewKeyFrameArrive = false;   
          					}
          			}
          			if (null != m_inputstream)
          			try
          			{
          				int k=0;
          				// Reads the next message word. A result of 0 or -1 falls to the no-data
          				// branch below.
          				k = m_inputstream.read(m_int_buffer, 0, m_int_buffer.length);
          				// a type or size split across TCP segments is read to its end
          				if ((k > 0) && (k < m_int_buffer.length))
          					m_inputstream.readFully(m_int_buffer, k, m_int_buffer.length - k);
          				if (k>0)
          				{ 
          					if (m_NoDataReceivedTimeSec > 0)
          						m_NoDataReceivedTimeSec = 0;
          					// Decoded with the same little-endian conversion as the frame header.
          					// One word serves as both response type and frame size.
          					int streamType = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
          					switch (streamType)
          					{
          						case RESPONSE_TYPE_EOF:
          							  handleEOF(RESPONSE_TYPE_EOF);
          							  break;
          						case RESPONSE_TYPE_ERROR:
          							  break;
          						case RESPONSE_TYPE_TIMESTAMPS:
          							handleTimestamps();
          							break;
          						case RESPONSE_TYPE_HEARTBEAT:
          							break;
          						case RESPONSE_TYPE_NoRecordedDataOfTheSelectedDay:
          							handleNoRecordedDataOfTheSelectedDay(tm);
          							m_Go = false;
          							break;
          						default:
          							// any other value is the size of a frame
          							m_FileStatus = MediaShare.PlaybackFileListStatus.InFileListRange;
          							handleFrame(streamType, false);
          							break;
          					}
          				}
          				else
          				{ 
          					// On no data, the loop sleeps 100 ms and counts toward
          					// CONNECTIONBROKENTHRESH. Past 5 s it closes the socket and restarts
          					// from the last displayed frame. Without a current file id, it reports
          					// the failure to the view instead of retrying.
          					Sleep(100);
          					m_NoDataReceivedTimeSec += 0.1;  // 100ms
          					if (m_NoDataReceivedTimeSec > (double) CONNECTIONBROKENTHRESH)
          					{ 
          						m_FileStatus = MediaShare.PlaybackFileListStatus.ConnectionBroken;
          						m_NoDataReceivedTimeSec = 0;
          						CloseSocket();
          						// Restarting from m_CurDispFrameIndex continues playback near the
          						// last displayed frame rather than at the original start.
          						m_CurStartFrameIndex = m_CurDispFrameIndex;
          						if (m_CurFileID[1] == 0)
          						{ 
          							m_CurSfv.TriggerPlaybackEvent(false, new Date(0), m_FileStatus);
          						} 
          						else 
          	                        m_bNewRequest = true; 
          					} 				
          				}
          			}
          			catch (Exception e)
          			{
          				Log.i("Playback_HWThread", "Fail to receive data from CMD channel" + e.getMessage());
          			} 
          			break;
          		default:
          			// Paused or unknown states do not read the socket; the loop just polls every
          			// 50 ms until a Handle* call changes m_Status.
          			Sleep(50);  // suspended 
          			break;
        	}
        }
        
        // Runs on every exit path of the loop, so the socket and streams are closed when the
        // thread ends.
        CloseSocket(); 
        m_Go = false;
 
    } // run

    /**
     * run() passes only RESPONSE_TYPE_EOF, which maps to NoMoreNewFiles. The view is notified only
     * when the status changes, so repeated EOF responses raise a single event.
     */
    private void handleEOF(int eofType)
    {
    	MediaShare.PlaybackFileListStatus newStatus = MediaShare.PlaybackFileListStatus.Unknown; 
        
        if (RESPONSE_TYPE_EOF == eofType)
            newStatus = MediaShare.PlaybackFileListStatus.NoMoreNewFiles; 
        else if (2 == eofType)
            newStatus = MediaShare.PlaybackFileListStatus.NoMoreOldFiles; 
        if (newStatus != m_FileStatus)
        {
            Date datetime = new Date(0);
            m_FileStatus = newStatus; 
            m_CurSfv.TriggerPlaybackEvent(false, datetime, m_FileStatus);
        } 
    }
    
    private void handleNoRecordedDataOfTheSelectedDay(Calendar datetime)
    {
        // Skipped when the view is missing or when the time is at or before the epoch.
        if ((datetime.getTimeInMillis() > 0) && (m_CurSfv != null))       
        	m_CurSfv.TriggerPlaybackNoRecordedDataOfTheSelectedDay(datetime); 
    }
    
    private void handleError()
    {
        m_Go = false;
    }
    
    /**
     * Reads a 4-byte little-endian length, then that many bytes in chunks of up to 8 bytes into
     * m_CurFileTimestamps. It succeeds only when at least 8 bytes arrive. run() does not use the
     * result.
     */
    private boolean handleTimestamps()
    {
    	boolean bOK = false; 
    	int count = 0; 
    	
    	byte[] tsBuf = new byte[4];
    	byte[] buff = new byte[8]; 
        try
        {
            if (null != m_inputstream)
            	m_inputstream.readFully(tsBuf, 0, tsBuf.length);
        	int timeStampsLen = ByteBuffer.wrap(tsBuf).order(ByteOrder.LITTLE_ENDIAN).getInt();
        	
        	int len_to_rx = timeStampsLen;
        	int received = 0;
        	int chunk_size = 0;
        	ByteArrayOutputStream btoutput = new ByteArrayOutputStream();
        	do 
        	{
        		chunk_size = Math.min(len_to_rx - received, buff.length); 
                count = m_inputstream.read(buff, 0, chunk_size);
        		if (count > 0)
        		{
        			btoutput.write(buff, 0, count);
        			received += count;
        		}
        	} while ((count > 0) && (received < len_to_rx));
        	
        	btoutput.flush();
        	m_CurFileTimestamps = btoutput.toByteArray();
        	
        	bOK = ((null != m_CurFileTimestamps) && (m_CurFileTimestamps.length >= 8));
        } 
        catch (Exception ioe)
        { 
        	bOK = false;
            Log.i("Playback_HWThread", "Fail to obtain Timestamps : " + ioe.getMessage());
        } 
        return bOK;
    } 
    
    /**
     * Grows by exactly FRMMORESIZE, capped at MAXBUFSIZE. handleFrame sets the valid length to the
     * bytes already received before calling it, so those bytes are copied across. One step always
     * covers a 4096-byte chunk.
     */
    private void AdjustCurFrameBuf()
    { 
        if (null == m_CurFrameBuf)
        { 
            m_CurFrameBufCapacity = FRMMORESIZE;
            m_CurFrameBuf = new byte[m_CurFrameBufCapacity];
            m_CurFrameBufValidLen = 0;
        } 
        else
        {
            int new_capacity = Math.min(MAXBUFSIZE, m_CurFrameBufCapacity + FRMMORESIZE);
            if (new_capacity > m_CurFrameBufCapacity)
            {
                byte[] newbuf = new byte[new_capacity];
                System.arraycopy(m_CurFrameBuf, 0, newbuf, 0, m_CurFrameBufValidLen);
                m_CurFrameBuf = null;
                m_CurFrameBufCapacity = new_capacity;
                m_CurFrameBuf = newbuf;
                newbuf = null;
            }
        } 
    }
	
    /**
     * Builds a decoder with target type 0 and 32 bits per pixel, passing the surface only when
     * bUseSurface is set. A decoder that reports itself invalid is closed and null is returned.
     * For H.264, the default level is raised, to at most 1, before the next attempt.
     */
    protected VideoDecoder GetDecoder(int iInWidth, int iInHeight, int iCodecID, 
    		Surface surface, boolean bUseSurface) 
    {
    	int[] targetType = new int[1];
    	short[] bitsPerPixel = new short[1];

    	targetType[0] = 0;
    	bitsPerPixel[0] = 32;
        VideoDecoder dec16 = null;
        
        if (bUseSurface)
        {
        	dec16 = new VideoDecoder(iInWidth, iInHeight, iCodecID, targetType[0], bitsPerPixel[0], surface, m_DefCodecH264Level);
        }
    	else 
    	{
    		dec16 = new VideoDecoder(iInWidth, iInHeight, iCodecID, targetType[0], bitsPerPixel[0], null, m_DefCodecH264Level);
    	}
      
    	if (null != dec16)
    	{
    		if (!dec16.bIsDecValid)
            { 
                dec16.Close();   // release it, otherwise, process can't be terminated properly. 
                dec16 = null;  // don't build it yet. 
                
                if (iCodecID == MediaShare.FOURCC_H264) // H.264
                { 
                    m_DefCodecH264Level += 1;
                    m_DefCodecH264Level = Math.min(1, m_DefCodecH264Level); 
                } 
            } 
    	}
    	 
    	return dec16;
    }
    
    /**
     * Scales the whole bitmap to fill (0, 0, display width, display height) without keeping the
     * aspect ratio. It returns false when there is no surface or no valid size. The canvas is
     * unlocked and posted in finally, but only if locking succeeded.
     */
    private boolean RenderBmp(Bitmap bmp, int bmp_width, int bmp_height)
    { 
        boolean bOK = false;
        if ((null == bmp) || (m_CurSurface == null) || (bmp_width <= 0) || (bmp_height <= 0))
            return bOK;
        
        Canvas canvas = null;
        try
        {
            if ((m_srcRec.right != bmp_width) || (m_srcRec.bottom != bmp_height))
                m_srcRec.set(0, 0, bmp_width, bmp_height);
            if ((m_dstRec.right != m_DisplayWidth) || (m_dstRec.bottom != m_DisplayHeight))
                
                m_dstRec.set(0, 0, m_DisplayWidth, m_DisplayHeight);
        
            canvas = m_CurSurface.lockCanvas(m_dstRec);                

             try
             {
                 canvas.drawBitmap(bmp, m_srcRec, m_dstRec, null);
                 bOK = true;
             }
             catch (Exception e)
             { 
                 Log.i("Canvas drawing fails ", e.toString()); 
             } 
        }
        catch (Exception ne)
        { 
            bOK = false; 
            Log.i("Canvas drawing fails ", ne.toString()); 
        } 
        finally
        { 
            if (canvas != null)
            	m_CurSurface.unlockCanvasAndPost(canvas);
        } 
        return bOK;
    } 
    
    /**
     * currSize is the payload's start offset in videoData: 30 from HandlePackedFrame and 0 from
     * handleFrame. Formats other than the four listed are dropped without any output.
     */
    protected void ProcessData(byte[] videoData, int currSize, int payloadLen, int fcc, int width, int height, 
            boolean bIsKey)
    {      
    	// supported formats: H.263, H.264, JPEG, DIVX
    	if ((fcc != MediaShare.FOURCC_H263) && (fcc != MediaShare.FOURCC_H264) 
            	&& (fcc != MediaShare.FOURCC_MJPG) && (fcc != MediaShare.FOURCC_DIVX))
            return;
        
        Bitmap img_bmp = null;
                
        // Each JPEG frame is decoded into its own bitmap, drawn, and recycled at once, so no
        // bitmap outlives the call.
        if (MediaShare.FOURCC_MJPG == fcc) // JPEG
        { 
            try
            {
                img_bmp = BitmapFactory.decodeByteArray(videoData, currSize, payloadLen);                
                if (null != img_bmp)  
                	RenderBmp(img_bmp, img_bmp.getWidth(), img_bmp.getHeight());
            }
            finally
            {
                if (null != img_bmp)
                { 
                    img_bmp.recycle(); 
                    img_bmp = null; 
                } 
            } 
            if (m_bSwitchFromJpeg == false)
                m_bSwitchFromJpeg = true;
        } 
        
        else // hardware decoded formats
        {
            // The key-frame wait counts down only on key frames, so after a 4105 result the
            // decoder is rebuilt at the next key frame that brings the count to 0.
            if (0 != m_NumGopToWait)
                if (bIsKey) 
                	m_NumGopToWait = Math.max(0, m_NumGopToWait - 1); 
    
            // Decoders are created only on a key frame and only while fewer than 11 attempts have
            // failed. The surface is read again from the holder first, so a recreated surface is
            // used.
            if ((null == m_Dec) && (m_NumDecInitFails <= MAXNUMDECINIT))
            { 
                if (bIsKey && (0 == m_NumGopToWait))
                {             
                    m_CurSurface = m_CurSurfaceHolder.getSurface(); 
                    m_Dec = GetDecoder(width, height, fcc, m_CurSurface, m_bDecWithSurface);                    
                    if (null == m_Dec)
                        m_NumDecInitFails++;                   
                    else 
                    	m_NumDecInitFails = 0;
                } 
            } 

            if ((null != m_Dec) && (m_NumGopToWait == 0))
            {
                // The result is used only to detect 4105; other return values are not checked.
                int retVal = m_Dec.DecodeOneFrame(videoData, currSize, payloadLen, 0);
                
                if (4105 == retVal) // decoder was created for the wrong codec
                {
                	m_NumGopToWait = Math.min(MaxNumGopToWait, m_NumGopToWait + 1);                       
                	if (fcc == MediaShare.FOURCC_H264) // H.264
                	{
                		m_DefCodecH264Level += 1;
                		m_DefCodecH264Level = Math.min(1, m_DefCodecH264Level);
                	} 
                	m_Dec.Close(); 
                	m_Dec = null; 
                }   
            }            
        } 
    }   
    
    /**
     * The decoder is rebuilt immediately for the new format without waiting for a key frame, using
     * the size already taken from this frame's header. JPEG needs no decoder. ReleaseDecoder
     * resets the failure count when a decoder existed.
     */
    private void VideoFormatChange(int fcc)
    { 
        if (fcc == m_CurVideoFcc)
            return;
        ReleaseDecoder();
        m_CurVideoFcc = fcc;
        
        if ((null == m_Dec) && (m_NumDecInitFails <= MAXNUMDECINIT) && (MediaShare.FOURCC_MJPG != fcc))
        {
            m_Dec = GetDecoder(m_CurWidth, m_CurHeight, fcc, m_CurSurface, m_bDecWithSurface);
            
            if (null == m_Dec)
                m_NumDecInitFails += 1; 
            else
            { 
            	m_NumDecInitFails = 0; 
            } 
        } 
    } 

    /**
     * Reads the same header fields as HandlePackedFrame, one by one off the stream, then reads the
     * payload into m_CurFrameBuf. Its result is false on every path; the work is done through
     * state changes and ProcessData.
     */
    private boolean handleFrame(int ImageDataSize, boolean bSkipDisplay)
    { 
        int count = -1;
        
 
        if (null == m_inputstream)
            return false;        
    
        try
        {
            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int fileid = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            boolean b = false;
            // File-id and frame-count rotation follows the same rules as in HandlePackedFrame.
            if (fileid != m_CurFileID[1])
            { 
                if (m_Status == MediaShare.PlayStatus.fastbackward)
                {
                    m_CurFileID[2] = m_CurFileID[1];
                    m_CurFileID[1] = fileid;
                    m_CurFileID[0] = 0; 
                } 
                else 
                { 
                    m_CurFileID[0] = m_CurFileID[1];
                    m_CurFileID[1] = fileid;
                    m_CurFileID[2] = 0; 
                } 
                b = true; 
            } 
           
            // handle normal frame  
            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int fcc = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            
            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int numFrames = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);

            if (b)
            { 
                if (m_Status == MediaShare.PlayStatus.fastbackward)
                { 
                    m_CurFileNumTotalFrames[2] = m_CurFileNumTotalFrames[1];
                    m_CurFileNumTotalFrames[1] = numFrames;
                    m_CurFileNumTotalFrames[0] = 0; 
                } 
                else
                { 
                    m_CurFileNumTotalFrames[0] = m_CurFileNumTotalFrames[1];
                    m_CurFileNumTotalFrames[1] = numFrames;
                	m_CurFileNumTotalFrames[2] = 0;
                } 
            } 
            else
            { 
                if (m_CurFileNumTotalFrames[1] == 0)
                	m_CurFileNumTotalFrames[1] = numFrames; 
            } 

            m_inputstream.readFully(m_int_buffer, 0, m_int_buffer.length);
            int frame_index = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
             
            // check if this frame is a keyframe
            b = false;
            // Bit 24 marks a key frame, as in HandlePackedFrame. Setting m_bNewKeyFrameArrive here
            // unlocks display for this frame and all later ones.
            if (frame_index >= (1 << 24))
            { 
                b = true; 
                m_bNewKeyFrameArrive = true;
                frame_index -= (1 << 24);
            }            
            
            m_inputstream.readFully(m_lng_buffer, 0, m_lng_buffer.length);
            long file_time = VIBitConverter.toLong(m_lng_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            
            // only report the frame time when it moved by at least one millisecond
            if (file_time > 0)
            { 
                if (Math.abs(m_PrevFrameTimeTick - file_time) >= TICKS_PER_MILLISECOND)
                { 
                    m_PrevFrameTimeTick = file_time;
                    Date file_datetime = new Date((file_time - m_cTimeAdjust) / TICKS_PER_MILLISECOND);
                    m_CurSfv.TriggerPlaybackEvent(true, file_datetime, m_FileStatus);
                } 
            } 
            
            m_inputstream.readFully(m_short_buffer, 0, m_short_buffer.length);
            short width = VIBitConverter.toShort(m_short_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
            
            m_inputstream.readFully(m_short_buffer, 0, m_short_buffer.length);
            short height = VIBitConverter.toShort(m_short_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
         
           // The size is updated before the fcc check below, so VideoFormatChange builds the new
           // decoder with this frame's dimensions.
           if ((width > 0) && (height > 0))
           { 
               if ((width != m_CurWidth) || (height != m_CurHeight))
               { 
                   m_CurWidth = width;
                   m_CurHeight = height; 
                   
                   if (null != m_Dec)
                   { 
                       m_Dec.Width = width;
                       m_Dec.Height = height; 
                   } 
               }        
           }

            m_inputstream.readFully(m_short_buffer, 0, m_short_buffer.length);
            short frame_rate = VIBitConverter.toShort(m_short_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
         
            double d = (double) frame_rate / 10.0;  
            if (m_CurFrameRate != d)
            { 
                m_CurFrameRate = d; 
                m_CurFrameDuration = (int) (1000.0 / m_CurFrameRate + 0.5); 
            } 

            if ((m_CurVideoFcc!= 0) && (fcc != 0))
            { 
                if (m_CurVideoFcc!= fcc)
                    VideoFormatChange(fcc);
            } 
            else 
                m_CurVideoFcc= fcc; 

           
            // The 30 header bytes read here plus 4 more are taken out of ImageDataSize. For
            // example, a size word of 10034 leaves 10000 payload bytes, read as 4096, 4096 and
            // 1808.
            int len_to_rx = ImageDataSize - (4 + 4 + 4 + 4 + 4 + 8 + 2 + 2 + 2);  // = ImageDataSize - 34
            int received = 0;
            do
            {
                int chunk_size = Math.min(len_to_rx - received, m_ReceiverBufSize); 
                count = m_inputstream.read(m_ReceiverBuf, 0, chunk_size);
                if (count > 0)
                {
                    // don't check-in nor check-out a very big packet (e.g. > 10MB)
                    if ((received + count) >= MAXBUFSIZE) 
                        break;
                    
                    // Growth is needed only when the next chunk would overrun the buffer.
                    if ((null == m_CurFrameBuf) || ((received + count) > m_CurFrameBuf.length))
                    { 
                        m_CurFrameBufValidLen = received;
                        AdjustCurFrameBuf();
                        
                    }
                    
                    System.arraycopy(m_ReceiverBuf, 0, m_CurFrameBuf, received, count);
                    received += count;
                    
                }
            } while ((count > 0) && (received < len_to_rx)); 
            
            // A payload that arrives short, or any frame before the first key frame, is not
            // displayed.
            if (m_bNewKeyFrameArrive && (received >= len_to_rx))
            { 
                m_CurFrameBufValidLen = len_to_rx; 
                if (!bSkipDisplay)
                { 
                    m_CurDispFrameIndex = frame_index;            
                    ProcessData(m_CurFrameBuf, 0, len_to_rx, m_CurVideoFcc, 
    						m_CurWidth, m_CurHeight, b);
                }
            } 
            
        }
        catch (Exception e)
        {
            Log.i("Fail to handle frame", e.getMessage());
        }
        
        return false; 
    }
    
    /**
     * Each integer is passed through Utils.bigToLittleEndian and written as one array through
     * Utils.writeOffUiThread. For example, the seek command sends five ints, 20 bytes in all.
     */
    private boolean sendStreamCommand(int...commands) {
		Log.d("Playback_HWThread", "sendStreamCommand(" + commands[0] + ")");
		boolean ok = false;
		try {
			ByteBuffer buff = ByteBuffer.allocate(4 * commands.length);
			for (int i = 0; i < commands.length; i++)
				buff.putInt(Utils.bigToLittleEndian(commands[i]));
			   
			ok = Utils.writeOffUiThread(m_outputstream, buff.array());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}
        
    /**
     * The toggle command is sent only from pause, step or peek states; from play or the fast
     * states nothing is sent. HandlePeek calls this before switching to peek.
     */
    private void SendPauseRequest()    
    { 
        boolean bOK = false; 
        if ((m_Status == MediaShare.PlayStatus.pause) || (m_Status == MediaShare.PlayStatus.stepforward) 
            || (m_Status == MediaShare.PlayStatus.stepbackward) || (m_Status == MediaShare.PlayStatus.peek)) 
            bOK = sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);
    } 
    
    /**
     * The status becomes pause whether or not the command was written.
     */
    private void ForcePause()    
    { 
        boolean bOK = false; 
        bOK = sendStreamCommand(PLAYBACK_FORCE_PAUSE);
        m_Status = MediaShare.PlayStatus.pause;          
    } 
    
    /**
     * The status becomes play whether or not the command was written. The fast modes call this
     * first when they start.
     */
    private void ForcePlay()    
    { 
        boolean bOK = false; 
        bOK = sendStreamCommand(PLAYBACK_FORCE_CONTINUE);
        m_Status = MediaShare.PlayStatus.play;          
    } 
    
    // speed up 
    private void ForceSpeedUp()    
    { 
        boolean bOK = false; 
        bOK = sendStreamCommand(PLAYBACK_SPEEDUP);
    } 
 
    //slow down the speed
    private void ForceSlowDown()    
    { 
        boolean bOK = false; 
        bOK = sendStreamCommand(PLAYBACK_SLOWDOWN);
    } 
    
    /**
     * ForcePause already sets pause; setting it again here has no further effect.
     */
    public void HandlePause()
    { 
            ForcePause();  
            m_Status = MediaShare.PlayStatus.pause;
    } 
    
    /**
     * After resuming, the interframe spacing is reset to 1, which undoes any fast-forward or
     * fast-backward multiplier.
     */
    public void HandlePlay()
    { 
        ForcePlay();    
        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, 1);
        m_Status = MediaShare.PlayStatus.play;
    } 
    
    // Speed up: 2 -> 4 -> 8 -> 16 -> 2
    public int HandleFastForward()
    { 
        // Entering fast forward from another state resumes play and starts at 2. Each repeated
        // call doubles the speed, and 32 exceeds MAXSPEED, so it wraps back to 2. The speed is
        // sent as the interframe spacing.
        int nspeed = 0;
        if (m_Status != MediaShare.PlayStatus.fastforward) 
        { 
            ForcePlay();
            m_FFSpeed = 2;
        } 
        else 
        { 
            m_FFSpeed <<= 1; 
            if (m_FFSpeed > MAXSPEED) 
                m_FFSpeed = 2;
        } 
     
        nspeed = m_FFSpeed;    
        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, nspeed);

        m_Status = MediaShare.PlayStatus.fastforward;
        return m_FFSpeed;
    } 
    
    // Speed up backwards: 2 -> 4 -> 8 -> 16 -> 2
    public int HandleFastBackward()
    { 
        // Same cycle as fast forward, but the spacing sent and returned is negative, for example
        // -4 on the second call.
        int nspeed = 0;
        if (m_Status != MediaShare.PlayStatus.fastbackward)
        { 
            ForcePlay();
            m_FBSpeed = 2;
        } 
        else 
        { 
            m_FBSpeed <<= 1; 
            if (m_FBSpeed > MAXSPEED)
                m_FBSpeed = 2; 
        } 
        
        nspeed = -(m_FBSpeed); 
        sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, nspeed);

        m_Status = MediaShare.PlayStatus.fastbackward;
        return nspeed;
    } 
    
    /**
     * Only the sign of steps matters, and zero counts as a backward step. The new status also
     * makes a later playback request send a speed argument of -1 when stepping backward.
     */
    public void HandleSingleStep(int steps)
    { 
        MediaShare.PlayStatus eNewStatus = MediaShare.PlayStatus.unknown; 
        int n = 0;
        
        if (steps > 0)
        { 
            eNewStatus = MediaShare.PlayStatus.stepforward;
            n = 1;
        } 
        else 
        { 
            eNewStatus = MediaShare.PlayStatus.stepbackward;
            n = -1;
        } 
        
        if (m_Status != eNewStatus)
        { 
            m_Status = eNewStatus;  
         }         
        
        if (1 == n) sendStreamCommand(PLAYBACK_STEPFORWARD); 
        else sendStreamCommand(PLAYBACK_STEPBACKWARD); 
    } 
    
    private void UpdateRequestedPeekTime(long file_time)
    { 
        // Returns at once while the array is null. When it is full, entries shift left so the
        // newest time is always at the end.
        if (null == m_RequestedPeekTimeMs)
            return;

        try
        {
        if (m_NumValidRequestedPeekTime >= NUMMAXCACHEDPEEKTIME)
        { 
            for (int k=1;k<NUMMAXCACHEDPEEKTIME;k++)
            	m_RequestedPeekTimeMs[k-1] = m_RequestedPeekTimeMs[k];
            m_NumValidRequestedPeekTime--; 
        } 
        m_RequestedPeekTimeMs[m_NumValidRequestedPeekTime] = file_time;
        m_NumValidRequestedPeekTime++; 
        }
        catch (Exception e)
        { }
    }
    
    public boolean HandlePeek(Calendar file_datetime)
    { 
		   long cur_tm = System.currentTimeMillis();
           // Peeks less than 100 ms after the last accepted one are dropped. For example, calls 60
           // ms apart send only the first.
           if ((0 < m_PrevPeekTimeMs) && (Math.abs(cur_tm - m_PrevPeekTimeMs) <= 1 * CONNECTIONBROKENTHRESH * 20)) 
              // 100ms (default) 
        	   return false; 

        m_PrevPeekTimeMs = cur_tm;
        
        SendPauseRequest();  
        m_Status = MediaShare.PlayStatus.peek;
        
        long file_time = file_datetime.getTimeInMillis(); 

        // Reverses the tick conversion: ticks = m_cTimeAdjust + millis × 10000. The low 32 bits
        // are sent first, then the high 32 bits.
        file_time = m_cTimeAdjust + file_time * TICKS_PER_MILLISECOND; 
        
        sendStreamCommand(PLAYBACK_TRACKBAR_SCROLL, (int)(file_time & 0xffffffff), (int)((file_time >> 32) & 0xffffffff));
        
         return false; 
    } 
    
    private void ResetDecoder()
    { 
        // The failure count is reset only when a decoder existed, so a run of failures with no
        // decoder keeps counting.
        if (null != m_Dec)
        { 
            m_Dec.Close(); 
            m_Dec = null;  // don't build it yet. 
            m_NumDecInitFails = 0; 
        }        
    } 
    
    /**
     * Sends the trackbar-release command and leaves playback paused.
     */
    public void HandleSeek()
    { 
        sendStreamCommand(PLAYBACK_TRACKBARMOUSEUP); 
        m_Status = MediaShare.PlayStatus.pause;
    } 

    public boolean HandleSeek(Calendar file_datetime)
    {         
        // The target time is converted to server ticks. The decoder is dropped so decoding
        // restarts cleanly; the seek asks for the current file starting 10 frames before the last
        // displayed frame, together with the target time. The peek history count is cleared.
        long file_time = file_datetime.getTimeInMillis(); 
        file_time = m_cTimeAdjust + file_time * TICKS_PER_MILLISECOND;
        
        ResetDecoder(); 
        // curFileID, curFrameIndex
        int curFileID = m_CurFileID[1];    
        int startFrameIndex = m_CurDispFrameIndex - 10;  
        sendStreamCommand(PLAYBACK_FORCESEEK, curFileID, startFrameIndex, (int)(file_time & 0xffffffff), (int)((file_time >> 32) & 0xffffffff)); 
        m_Status = MediaShare.PlayStatus.pause;
        m_NumValidRequestedPeekTime = 0;   
        return false;  
    }

    private void handleHeartbeat() {
    }

}
