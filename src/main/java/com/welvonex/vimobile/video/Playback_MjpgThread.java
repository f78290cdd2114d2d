/*
 * Plays back recorded MJPG video from a server. A worker thread first asks the command port which
 * recorded file and frame match a start time. It then opens a socket, sends a playback request and
 * reads a stream of typed little-endian messages, decoding each frame's JPEG bytes and drawing it
 * scaled onto the view's surface. run owns the socket reads, while HandlePlay, HandlePause,
 * HandleFastForward, HandleFastBackward and HandleSingleStep write short stream commands on the
 * same output stream and change m_Status, which run checks on every pass. Frame times,
 * end-of-file, broken-connection and no-data conditions are reported back to the CameraView, and
 * Close stops the loop, closes the socket, joins the thread and frees the buffers.
 */
package com.welvonex.vimobile.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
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

@TargetApi(16)
public class Playback_MjpgThread extends Thread {
	private static final int PLAYBACK_SOCKET_CLOSE              = 1000;
	private static final int PLAYBACK_DEFAULT_STATE            	= 0;

	/**
	 * Codes sent as the first int of a stream command; the spacing code is followed by one more
	 * int, the step or speed, which is negative for backward.
	 */
	private static final int PLAYBACK_TOGGLE_PLAY_PAUSE        	= 1;
	private static final int PLAYBACK_SEEK_TO_FRAME       		= 2;
	private static final int PLAYBACK_SET_INTERFRAME_SPACING	= 3;
	private static final int PLAYBACK_SET_INTERFRAME_DELAY		= 4;

	/**
	 * Seconds without received bytes, counted in 100 ms sleeps, after which run treats the
	 * connection as broken.
	 */
	private static final int CONNECTIONBROKENTHRESH = 5;



	private CameraView m_CurSfv = null;
	private SurfaceHolder m_CurSurfaceHolder = null;
	private Surface m_CurSurface;
	private Bitmap m_CurDecImageBmp = null;
	private int[] m_CurDecArgbAry = null;

	/**
	 * Guards m_Socket so that CloseSocket and OpenSocket, which can be called from Close on
	 * another thread, don't interleave.
	 */
	private Object m_lock;
	public Socket m_Socket;
	private ServerConnection m_Connection;
	private int m_CameraID;


	/**
	 * Timestamp, in server ticks, of the last frame reported to the view; frames less than a
	 * millisecond away from it are not reported.
	 */
	private long m_PrevFrameTimeTick;
	private int m_CurFrameDuration;

	private int m_ServerID;



	/**
	 * m_Go keeps run's loop going and is volatile because Close clears it from another thread.
	 */
	public volatile boolean m_Go, mInitLive;

	private String m_IpAddress;
	private int m_CMDPort;
	private int m_DisplayWidth, m_DisplayHeight;

	private Calendar m_StartTime;
	private String m_DateTime;
	/**
	 * Set when the server must be sent a new playback request; run clears it only after the
	 * request has been written.
	 */
	private boolean m_bNewRequest;
	private boolean m_bKeyFrameOnly;  

	private int m_CurVideoFcc;
	private int m_CurWidth, m_CurHeight;
	
	
	/**
	 * Capacity of m_CurFrameBuf, and how many leading bytes are kept when it grows.
	 */
	private int m_CurFrameBufCapacity;
	private int m_CurFrameBufValidLen;
	private double m_CurFrameRate;
	private byte[] m_CurFrameBuf;
	/**
	 * Raw timestamp table from the last timestamps message.
	 */
	private byte[] m_CurFileTimestamps;

	private int m_ReceiverBufSize;
	/**
	 * Fixed 4096-byte staging buffer; each frame read takes at most this many bytes per call,
	 * which bounds how far one chunk can exceed m_CurFrameBuf.
	 */
	private byte[] m_ReceiverBuf;
	private long m_ErrorCounter;

	private byte[] m_short_buffer, m_int_buffer, m_lng_buffer;

	MediaShare.PlaybackFileListStatus m_FileStatus;

	/**
	 * Index 1 is the file now streaming; index 0 holds the file left when moving forward, index 2
	 * the file left in fast backward, and the opposite slot is zeroed.
	 */
	private int m_CurFileID[];



	/**
	 * Frame within m_CurFileID[1] at which a new request starts; -1 until LocateNewFileStart or a
	 * reconnect sets it.
	 */
	private int m_CurStartFrameIndex;

	/**
	 * Frames are drawn only once this is true, that is after a key frame has arrived since the
	 * last request was sent.
	 */
	private boolean m_bNewKeyFrameArrive;


	/**
	 * Created lazily on the current socket and reused by every request and stream command; nulled
	 * whenever the socket closes, so a new socket gets new streams.
	 */
	private DataOutputStream m_outputstream = null; 
	private DataInputStream  m_inputstream = null; 

	private MediaShare.PlayStatus m_Status;
	/**
	 * Ticks subtracted from a server timestamp before dividing by TICKS_PER_MILLISECOND, giving a
	 * Date in milliseconds since 1970.
	 */
	private long m_cTimeAdjust;


	/**
	 * Seconds since bytes last arrived; any successful read resets it.
	 */
	private double m_NoDataReceivedTimeSec;
	/**
	 * Frame ID of the last frame drawn; a reconnect resumes from it.
	 */
	private int m_CurDispFrameIndex;
	/**
	 * Current fast forward and fast backward speeds, doubling per press from 2 up to MAXSPEED.
	 */
	private int m_FFSpeed;
	private int m_FBSpeed;

	private static final int MAXSPEED = 16;

	/**
	 * Last frame IDs of the files in the matching m_CurFileID slots.
	 */
	private int[] m_CurFileNumTotalFrames;

	private Rect m_srcRec, m_dstRec;



	/**
	 * The frame buffer starts at 128 KiB, grows in 128 KiB steps and is capped at 10 MiB, as is
	 * any single frame.
	 */
	private final int FRMMORESIZE = 128*1024;
	private final int BUFMORESIZE = 128*1024;
	private final int MAXBUFSIZE = 10*1024*1024;
	private Context m_context = null;


	/**
	 * Server timestamps count 100-nanosecond ticks, so there are 10,000 per millisecond.
	 */
	private static final long TICKS_PER_MILLISECOND = 10000;

	private long m_TimeZoneOffsetMs = 0;

	/**
	 * Values of the leading int of each message; any other value is a frame message, and that
	 * value is its total length.
	 */
	private static final int 
	RESPONSE_TYPE_EOF = 0, 
	RESPONSE_TYPE_ERROR = 1, 
	RESPONSE_TYPE_TIMESTAMPS = 2,
	RESPONSE_TYPE_HEARTBEAT = 4,
	RESPONSE_TYPE_NoRecordedDataOfTheSelectedDay = 8;


	/**
	 * Only stores settings and allocates buffers; no network work happens until the thread runs.
	 */
	public Playback_MjpgThread(CameraView sfv, SurfaceHolder holder, ServerConnection conn, int camera, 
			Calendar startTime, int width, int height, Context context) {
		super();
		m_ReceiverBufSize = 4096;
		m_context = null;

		m_TimeZoneOffsetMs = 0;

		m_lock = new Object();

		// because the DateTime should always be >= 0001/01/01 00:00:00 000), so
		// m_cTimeAdjust is
		// just to calculate the # of ticks between 1970/01/01 and 0001/01/01
		// also need to deal with local daylight saving time.
		TimeZone tz = TimeZone.getDefault();
		// Offset of the default time zone at this instant, daylight saving included; it stays
		// fixed for the thread's life.
		m_TimeZoneOffsetMs = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
		// For example, an offset of 3,600,000 ms adds 36,000,000,000 ticks here, so every derived
		// Date is one hour earlier in epoch milliseconds.
		m_cTimeAdjust = 0x89F7FF5F7B58000L + m_TimeZoneOffsetMs*TICKS_PER_MILLISECOND;

		m_StartTime = startTime;

		m_CurSfv = sfv;
		m_context = context;
		m_Connection = conn;
		m_CameraID = camera;
		m_Status = MediaShare.PlayStatus.unknown;
		m_IpAddress = m_Connection.getAddress();
		m_CMDPort = m_Connection.getCommandPort();
		m_DisplayWidth = width;
		m_DisplayHeight = height;

		m_CurFileNumTotalFrames = new int[3];
		for (int m=0; m<3; m++)
			m_CurFileNumTotalFrames[m] = 0;

		m_DateTime = "";

		m_CurSurfaceHolder = holder;
		if(m_CurSurfaceHolder != null)
			m_CurSurface = m_CurSurfaceHolder.getSurface();

		m_Go = true;
		mInitLive = false;
		m_Socket = null;

		// ResetBufs nulls the receive and conversion buffers, so they must be allocated after it.
		ResetBufs();
		
		m_ReceiverBuf = new byte[m_ReceiverBufSize];

		m_ErrorCounter = 0;

		m_srcRec = new Rect();
		m_dstRec = new Rect();

		m_bNewRequest = false;
		m_bKeyFrameOnly  = false;

		m_short_buffer = new byte[2];
		m_int_buffer = new byte[4];
		m_lng_buffer = new byte[8];

		m_CurFileID = new int[3];
		for (int m=0; m<3; m++)
			m_CurFileID[m] = 0;
		m_CurStartFrameIndex = -1;

		m_bNewKeyFrameArrive = false;

		m_outputstream = null;
		m_inputstream = null;
		m_CurDecImageBmp = null;
		m_CurDecArgbAry = null;

		m_FFSpeed = 1;
		m_FBSpeed = 1;
	}

	/**
	 * Grows the frame buffer by the larger of requiredLen and 128 KiB, capped at 10 MiB, and keeps
	 * the first m_CurFrameBufValidLen bytes; the first call only allocates 128 KiB. Example:
	 * capacity 131072 with requiredLen 200000 grows to 331072.
	 */
	private boolean AdjustCurFrameBuf(int requiredLen) {
		int newBufSize = 0;
		if(m_CurFrameBuf==null) {
			m_CurFrameBufCapacity = FRMMORESIZE;
			m_CurFrameBuf = new byte[FRMMORESIZE];
			m_CurFrameBufValidLen = 0;
		}
		else {
			newBufSize=Math.min(MAXBUFSIZE,m_CurFrameBufCapacity+Math.max(requiredLen,BUFMORESIZE));
			if(newBufSize>m_CurFrameBufCapacity) {
				byte[] buf = new byte[newBufSize];
				System.arraycopy(m_CurFrameBuf,0,buf,0,m_CurFrameBufValidLen);
				m_CurFrameBuf=null;
				m_CurFrameBufCapacity = newBufSize;
				m_CurFrameBuf = buf;
			}
		}

		return newBufSize <= MAXBUFSIZE;
	}


	/**
	 * The size is only stored; RenderBmp compares it with m_dstRec and resizes the target on the
	 * next frame drawn. Zero or negative sizes are ignored.
	 */
	public void UpdateNewDisplaySize(int width, int height) {
		if((width<=0) || (height<=0) || (width==m_DisplayWidth && height==m_DisplayHeight))
			return;


		m_DisplayWidth = width;
		m_DisplayHeight = height;
	}

	/**
	 * Only flags a new request; run resends it with the current file and start frame on its next
	 * active pass. TextUtils.equals treats two nulls as equal, so repeating the same value does
	 * nothing.
	 */
	public void SetNewTime(String time) {
		if(TextUtils.equals(time, m_DateTime))
			return;		

		m_DateTime = time;
		m_bNewRequest = true;
	}

	/**
	 * The streams are closed before the socket; closing the socket also makes a read blocked in
	 * run fail with an exception, which run logs before it checks m_Go again.
	 */
	private void CloseSocket() {
		synchronized (m_lock) {
			if (m_Socket == null)
				return;

			DisconnectCMDCh();
			try {
				if (m_Socket.isConnected())
					m_Socket.close();
			} 
			catch (Exception e) {
				Log.i("CloseSocket connection fails to close", e.getMessage());
			}
			m_Socket = null;
		}
	}

	/**
	 * Any previous socket is closed first, and connecting waits at most 5 seconds; a timeout or
	 * any other failure gives false.
	 */
	private boolean OpenSocket(InetSocketAddress socket_address) {
		boolean ret_val = false;
		try {
			if (m_Socket != null)
				CloseSocket();
			synchronized (m_lock) { 
				m_Socket = new Socket();
				m_Socket.connect(socket_address, 5000);
				ret_val = m_Socket.isConnected();
			}

		} catch (Exception e) {
			Log.i("OpenSocket fails", e.getMessage());
		}
		return ret_val;
	}

	public void DisconnectCMDCh() {

		try {
			if (m_outputstream != null)
				m_outputstream.close();
			if (m_inputstream != null)
				m_inputstream.close();

		} catch (Exception e) {
			Log.i("Fail to close in/out stream for CMD ch", e.getMessage());
		}

		m_outputstream = null;
		m_inputstream = null;
	}

	/**
	 * Besides the buffers, the decoded bitmap is recycled; the receive and conversion buffers must
	 * be allocated again before any further read.
	 */
	private void ResetBufs() {
		m_ReceiverBuf = null;
		m_CurFrameBufCapacity = 0;
		m_CurFrameBuf = null;
		m_CurFrameBufValidLen = 0;
		m_short_buffer = null;
		m_int_buffer = null;
		m_lng_buffer = null;

		if ( m_CurDecImageBmp != null) {
			try {
				m_CurDecImageBmp.recycle();
			} catch (Exception e) {
			}


			m_CurDecImageBmp = null;
		}

	}

	private void Sleep(long milliSec) {
		try {
			Thread.sleep(milliSec);
		} 
		catch (Exception e) {
			Log.i("Playback_HWThread fails to terminate", e.getMessage());
		}
	}



	/**
	 * The one-second pause lets run see m_Go before its socket closes; closing the socket also
	 * unblocks a pending read, so join can return.
	 */
	public void Close() {

		// Clearing m_Go (and interrupting a run() that sets it again after locating the start)
		// ends the run loop; the buffers are released once it has ended.
		m_Go = false;
		m_bNewRequest = false;
		interrupt();

		Sleep(1000);
		CloseSocket();
		try { join(); } catch (InterruptedException e) { }
		m_srcRec = null;
		m_dstRec = null;

		ResetBufs();
	}

	/**
	 * Asks the command port, in a one-shot NetworkIO exchange separate from m_Socket, which
	 * recorded file and frame match the time. The time goes out as month/day/year
	 * hour:minute:second without zero padding, and Calendar months start at 0, hence the +1. On
	 * success the file ID goes to m_CurFileID[1] and the frame to m_CurStartFrameIndex.
	 */
	private boolean LocateNewFileStart(Calendar time) {
		boolean ret = false;
		int year = time.get(Calendar.YEAR);
		int month = time.get(Calendar.MONTH) + 1;
		int day = time.get(Calendar.DAY_OF_MONTH);
		int hour = time.get(Calendar.HOUR_OF_DAY);
		int minute = time.get(Calendar.MINUTE);
		int second = time.get(Calendar.SECOND);
		String rec_date_time = String.valueOf(month) + "/"
				+ String.valueOf(day) + "/" + String.valueOf(year) + " "
				+ String.valueOf(hour) + ":" + String.valueOf(minute) + ":"
				+ String.valueOf(second);
		InetSocketAddress socket_address = new InetSocketAddress(m_Connection.getAddress(),
				m_Connection.getCommandPort());
		CommandChannelCommand cmd = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_ACTIVEX,
				CommandChannelCommand.CMD_CODE_GET_PLAYBACK_INFO_FROM_TIME, m_Connection,
				m_CameraID, 0, 0, rec_date_time, "", "");
		byte[] reply = NetworkIO.send(cmd, socket_address).getByteArray();
		// The reply must be exactly 8 bytes, file ID then start frame; no reply (null), or a file ID
		// of 0 or less, means nothing was found.
		if (reply != null && reply.length == 8) {
			// fileID + frameID
	
			m_CurFileID[1] = VIBitConverter.toInt(reply, 0, VIBitConverter.FLAG_LITTLEENDIAN);
			m_CurStartFrameIndex = VIBitConverter.toInt(reply, 4, VIBitConverter.FLAG_LITTLEENDIAN);
			ret = (m_CurFileID[1] > 0);
		}

		return ret;
	}
	/**
	 * Opens the socket if needed, then writes one framed SOAP request to stream fileID from
	 * frameID; the direction is -1 only while stepping backward. It returns true only when the
	 * whole request was written, so otherwise run retries on its next pass.
	 */
	private boolean SendNewPlaybackRequest(int fileID, int frameID,
			boolean OnlyKeyFrame) {
		boolean ret_val = false;
		try {

			if ((m_Socket == null) || (m_Socket.isConnected() == false))
				if (OpenSocket(new InetSocketAddress(m_IpAddress, m_CMDPort)) == false)
					return ret_val;
		} 
		catch (Exception e) {
			Log.i("Socket connection fails", e.getMessage());
		}

		// Sending Playback request
		boolean backward = m_Status == MediaShare.PlayStatus.stepbackward;
		

		int dir = backward ? -1 : 0;
		CommandChannelCommand cmd = new CommandChannelCommand(
				CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
				CommandChannelCommand.CMD_CODE_STREAM_PLAYBACK,
				m_Connection, fileID, frameID, dir, "", "", "");
		try {
			if (m_outputstream == null)
				m_outputstream = new DataOutputStream(m_Socket.getOutputStream());

			if (m_inputstream == null)
				m_inputstream = new DataInputStream(m_Socket.getInputStream());
			
			
			String soap = cmd.getSoapEnvelope();
			if (soap != null) {
				// must be utf-8 to pass into the request.
				byte[] soap_utf8 = soap.getBytes("UTF-8");
				
				// The frame is one client-type byte, then a 4-byte length that also counts these 5
				// header bytes, then the UTF-8 envelope; a 300-byte envelope gives a length of
				// 305.
				ByteBuffer bb = ByteBuffer.allocate(5 + soap_utf8.length);
				bb.put((byte) CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH);
				bb.putInt(Utils.bigToLittleEndian(5 + soap_utf8.length));
				
				bb.put(soap_utf8);
				
				m_outputstream.write(bb.array());
				m_outputstream.flush();

				ret_val = true;
			}
		}
		catch (Exception ex) {
			Log.i("Soap request fails", ex.getMessage());
		}

		return ret_val;
	}


    @Override
	public void run() {
    
    	// Starting with a pending request makes the first active pass send the playback request.
    	m_bNewRequest = true;
    	m_bKeyFrameOnly  = false;
    	m_CurFileTimestamps = null;
		
    	m_bNewKeyFrameArrive = false;
    	m_Status = MediaShare.PlayStatus.play;
    	
    	m_Go = false;
    	Calendar st_time = m_StartTime;

    	// Locating happens only when no file is known yet; if nothing is found, the view is told
    	// there is no data and run returns without opening a socket.
    	if ((m_CurFileID[1] == 0) && (LocateNewFileStart(st_time) == false)) {
    		handleNoRecordedDataOfTheSelectedDay(st_time);
    		return;
    	}
    	
    	m_FileStatus = MediaShare.PlaybackFileListStatus.InFileListRange;
    	
    	m_PrevFrameTimeTick = 0;
    	m_Go = true;
    	// Only the playing, fast, stepping and peek states read the socket; pause and any other
    	// state poll every 50 ms.
    	while (m_Go && !Thread.interrupted()) {
    		if ((MediaShare.PlayStatus.play == m_Status) || 
    				(MediaShare.PlayStatus.fastbackward == m_Status) || 
    				(MediaShare.PlayStatus.fastforward == m_Status) ||
    				(MediaShare.PlayStatus.stepforward == m_Status) ||
    				(MediaShare.PlayStatus.stepbackward == m_Status) ||
    				(MediaShare.PlayStatus.peek == m_Status)) {


    			if (m_bNewRequest && SendNewPlaybackRequest(m_CurFileID[1], m_CurStartFrameIndex, m_bKeyFrameOnly)) {
    				m_bNewRequest = false;
    				m_bNewKeyFrameArrive = false;
    			}

    			if (m_inputstream != null) {
    				try {


    					// Each message starts with a 4-byte little-endian int; read may return
    					// fewer bytes than asked for.
    					int len = m_inputstream.read(m_int_buffer,0,m_int_buffer.length);
    					// a message type split across TCP segments is read to its end
    					if(len>0 && len<m_int_buffer.length)
    						m_inputstream.readFully(m_int_buffer,len,m_int_buffer.length-len);
    					if(len>0)
    					{
    						if(m_NoDataReceivedTimeSec>0.)
    							m_NoDataReceivedTimeSec = 0.;

    						// Example: an int of 10028 matches no known type, so it is a frame
    						// with 10000 JPEG bytes after a 24-byte header.
    						int message= VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
    						switch (message)
    						{
    						case RESPONSE_TYPE_EOF:
    							handleEOF(message);
    							break;
    						case RESPONSE_TYPE_ERROR:
    							break;
    						case RESPONSE_TYPE_TIMESTAMPS:
    							handleTimestamps() ;
    							break;
    						case RESPONSE_TYPE_HEARTBEAT:
    							handleHeartbeat();
    							break;
    						// No recorded data ends the loop after the view has been notified.
    						case RESPONSE_TYPE_NoRecordedDataOfTheSelectedDay:
    							handleNoRecordedDataOfTheSelectedDay(st_time);
    							m_Go = false;
    							break;
    						default:
    							m_FileStatus = MediaShare.PlaybackFileListStatus.InFileListRange;
    							handleFrame(message);
    							break;
    						}
    					}
    					else {
    						// read returned 0 or -1 (end of stream), so wait and count the idle
    						// time.
    						Sleep(100);
    						m_NoDataReceivedTimeSec+=0.1;
    						// After about five seconds the socket is closed and playback resumes
    						// from the last drawn frame through a new request, which reopens the
    						// socket; with no current file the view only gets a ConnectionBroken
    						// event.
    						if(m_NoDataReceivedTimeSec>CONNECTIONBROKENTHRESH) {
    							m_FileStatus = MediaShare.PlaybackFileListStatus.ConnectionBroken;
    							m_NoDataReceivedTimeSec=0.;
    							CloseSocket();
    							m_CurStartFrameIndex = m_CurDispFrameIndex;
    							if(m_CurFileID[1]==0) {
    								m_CurSfv.TriggerPlaybackEvent(false, new Date(0),m_FileStatus);
    							}
    							else {
    								m_bNewRequest = true;
    							}
    						}

    					}	
    				}
    				catch (Exception e) {
    					Log.i("Fail to receive data from CMD channel", e.getMessage());
    				}            		 
    			}

    		}
    		else {
    			Sleep(50);
    		}
    	}
		CloseSocket();
		m_Go=false;

    }
     
	/**
	 * Reports a file-list status to the view, with Date(0) as the time, only when the status
	 * changes, so repeated end-of-file messages give one event.
	 */
	private void handleEOF(int value) {
		MediaShare.PlaybackFileListStatus fileStatus = MediaShare.PlaybackFileListStatus.Unknown;
		if (RESPONSE_TYPE_EOF == value)
			fileStatus = MediaShare.PlaybackFileListStatus.NoMoreNewFiles;
		else if (2 == value)
			fileStatus = MediaShare.PlaybackFileListStatus.NoMoreOldFiles;
		
		if (fileStatus != m_FileStatus)
		{
			Date time = new Date(0);
			
			m_FileStatus = fileStatus;
			m_CurSfv.TriggerPlaybackEvent(false, time, m_FileStatus);
		}
	}
	
	/**
	 * Notifies only for a start time after 1970, and only when a view is attached.
	 */
	private void handleNoRecordedDataOfTheSelectedDay(Calendar st_time)
	{
		if (st_time.getTimeInMillis() > 0 && m_CurSfv != null)
			m_CurSfv.TriggerPlaybackNoRecordedDataOfTheSelectedDay(st_time);
	}
	
	private void handleError() {
		m_Go = false;
	}
	
	/**
	 * Reads a 4-byte little-endian length and rejects it if negative or over 10 MiB. It then reads
	 * up to that many bytes in 8-byte chunks until done or the stream ends, and the bytes replace
	 * m_CurFileTimestamps; true means at least 8 arrived.
	 */
	private boolean handleTimestamps() {

		boolean ret = false;
		
		byte[] len_buffer = new byte[4];
		int bufsize = 8;
		byte[] buffer = new byte[bufsize];
		try {
						
			if (m_inputstream != null)									
				m_inputstream.readFully(len_buffer,  0, len_buffer.length);
			
			
			int len = ByteBuffer.wrap(len_buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (len < 0 || len > MAXBUFSIZE)
				return ret;
			
			
			int nBytes = 0;
			int bytesRead = 0;
			
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			
			do {
				int toRead = Math.min(len - bytesRead, buffer.length);
				nBytes = m_inputstream.read(buffer, 0, toRead);
				if (nBytes > 0) {
					bao.write(buffer, 0, nBytes);
					bytesRead += nBytes;
				}
			} while ((nBytes > 0) && (bytesRead < len));
			
			
			
			bao.flush();
			m_CurFileTimestamps = bao.toByteArray();
			
			if (m_CurFileTimestamps != null && m_CurFileTimestamps.length >= 8) {
				ret = true;
			}


		} 
		catch (Exception e) {
			Log.i("Fail to obtain Timestamps", e.getMessage());
		}
		
		return ret;
	}
	
	
	/**
	 * Grows by one 128 KiB step, which always covers the next chunk because a chunk is at most
	 * 4096 bytes. Example: a 300000-byte frame gets 131072 bytes on its first chunk, then grows to
	 * 262144 and then 393216.
	 */
	private void AdjustCurFrameBuf() {
		if(m_CurFrameBuf==null) {
			m_CurFrameBufCapacity = FRMMORESIZE;
			m_CurFrameBuf = new byte[FRMMORESIZE];
			m_CurFrameBufValidLen = 0;

		}
		else {
			int newBufSize=Math.min(MAXBUFSIZE,m_CurFrameBufCapacity+BUFMORESIZE);

			if(newBufSize>m_CurFrameBufCapacity) {
				byte[] buf = new byte[newBufSize];
				System.arraycopy(m_CurFrameBuf,0,buf,0,m_CurFrameBufValidLen);
				m_CurFrameBuf=null;
				m_CurFrameBufCapacity = newBufSize;
				m_CurFrameBuf = buf;
			}
		}
	}
	/**
	 * Draws the whole bitmap scaled into a rectangle of the current display size; each rectangle
	 * is reset only when its size has changed. The canvas is posted in finally only if it was
	 * locked, so a failed draw still releases the surface.
	 */
	private boolean RenderBmp(Bitmap bitmap, int width, int height) {
		boolean ret_val=false;
		if((bitmap==null) || (m_CurSurface==null) || (width<=0) || (height<=0))
			return ret_val;

		Canvas c = null;
		try {
			if(m_srcRec.right != width || m_srcRec.bottom != height)
				m_srcRec.set(0,0,width,height);
			if(m_dstRec.right != m_DisplayWidth || m_dstRec.bottom != m_DisplayHeight)
				m_dstRec.set(0,0,m_DisplayWidth, m_DisplayHeight);
			
			c = m_CurSurface.lockCanvas(m_dstRec);
			c.drawBitmap(bitmap, m_srcRec, m_dstRec, null);
			ret_val=true;
		}	 
		catch (Exception e) {	
			Log.i("Canvas drawing fails ", e.toString());
		} finally {
			if (c != null) {
				m_CurSurface.unlockCanvasAndPost(c);	
			}		
		}
		return ret_val;
	}
	
		
	/**
	 * Decodes the JPEG bytes, draws the bitmap and recycles it right away, so no bitmap is held
	 * between frames.
	 */
	protected void ProcessData(byte[] frameBuf, int offset, int length, 
			int frameType, int width, int height,
	        boolean isKeyFrame) 
	{
		// only MJPG frames are rendered
		if (frameType != MediaShare.FOURCC_MJPG)
			return;

		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeByteArray(frameBuf, offset, length);
			if(bmp!=null)
				RenderBmp(bmp, bmp.getWidth(), bmp.getHeight());
			
		}
		finally
		{
			if (bmp != null)
				bmp.recycle();
		}
	}


	/**
	 * Reads the rest of a frame message: camera ID, an 8-byte tick timestamp, file ID, the file's
	 * last frame ID and the frame ID, each little-endian. Then come message minus 28 JPEG bytes,
	 * 28 being the 4-byte type plus this 24-byte header. It always returns false.
	 */
	private boolean handleFrame(int message) {
		DataInputStream inputstream = m_inputstream; 
		if (inputstream == null)
			return false;

		try {


			inputstream.readFully(m_int_buffer, 0,
					m_int_buffer.length);//camID
			VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);

			inputstream.readFully(m_lng_buffer, 0,
					m_lng_buffer.length);//Timestamp
			long time_long = VIBitConverter.toLong(m_lng_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
			// A timestamp is reported only when it is positive and at least one millisecond away
			// from the last one reported.
			if ((time_long > 0) && (Math.abs(m_PrevFrameTimeTick-time_long) >= TICKS_PER_MILLISECOND)) {
				m_PrevFrameTimeTick = time_long;
				Date time = new Date((time_long - m_cTimeAdjust) / TICKS_PER_MILLISECOND);
				m_CurSfv.TriggerPlaybackEvent(true, time, m_FileStatus);
			}

			
			inputstream.readFully(m_int_buffer, 0,
					m_int_buffer.length);//fileID
			int file_id = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);

			// On a file change, the previous file moves into slot 2 in fast backward and into slot
			// 0 otherwise, and the opposite slot is cleared.
			boolean findFile = false;
			if (file_id != m_CurFileID[1]) {
				findFile = true;
				
				if(m_Status == MediaShare.PlayStatus.fastbackward) {
					m_CurFileID[2] = m_CurFileID[1];
					m_CurFileID[1] = file_id;
					m_CurFileID[0] = 0;
				} 
			
				else {
					m_CurFileID[0] = m_CurFileID[1];
					m_CurFileID[1] = file_id;
					m_CurFileID[2] = 0;
				}
			}

			int file_last_frame_id;
			inputstream.readFully(m_int_buffer, 0,
					m_int_buffer.length);//file last frameID
			file_last_frame_id = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);

			if (findFile) {
				if (m_Status == MediaShare.PlayStatus.fastbackward) {
					m_CurFileNumTotalFrames[2] = m_CurFileNumTotalFrames[1];
					m_CurFileNumTotalFrames[1] = file_last_frame_id;
					m_CurFileNumTotalFrames[0] = 0;
				}  
			
				else {
					m_CurFileNumTotalFrames[0] = m_CurFileNumTotalFrames[1];
					m_CurFileNumTotalFrames[1] = file_last_frame_id;
					m_CurFileNumTotalFrames[2] = 0;
				} 
			} 
			else {
				// For the same file, the total is filled in only while it is still unknown.
				if(m_CurFileNumTotalFrames[1]==0) {
					m_CurFileNumTotalFrames[1]=file_last_frame_id;
				}
			}

			inputstream.readFully(m_int_buffer, 0,
					m_int_buffer.length);//frameID
			int frame_id = VIBitConverter.toInt(m_int_buffer, 0, VIBitConverter.FLAG_LITTLEENDIAN);
			// the key frame flag is carried in the frame ID
			boolean isKeyFrame = false;
			// Example: 0x1000005 gives key frame 5.
			if (frame_id >= 0x1000000) {
				frame_id -= 0x1000000;
				m_bNewKeyFrameArrive = true;
				isKeyFrame = true;
			}

			int frmLen = message - 28;
			if (frmLen < 0 || frmLen >= MAXBUFSIZE)
				return false;
			
			int len = 0;
			int nBytes = 0;
			// Reads in chunks of up to 4096 bytes until the frame is complete or the stream
			// returns nothing; the buffer grows before a chunk would overflow it.
			do {
				int toRead = Math.min(frmLen - len, m_ReceiverBuf.length);
				nBytes = inputstream.read(m_ReceiverBuf,0,toRead);

				if(nBytes>0) {
					int newLen=len+nBytes;
					if(newLen >= MAXBUFSIZE) // buffer size limit reached
						break;

					if(m_CurFrameBuf==null || newLen>m_CurFrameBuf.length) { // prepare the buffer
						m_CurFrameBufValidLen = len; // tell adjustcurframebuf about how many bytes to keep after adjusting the buffer
						AdjustCurFrameBuf();
					}
					System.arraycopy(m_ReceiverBuf, 0, m_CurFrameBuf, len, nBytes);

					len = newLen;
				}
				
			} while ((nBytes > 0) && (len < frmLen));

				
			// A frame is shown only if it was read in full and a key frame has come since the last
			// request; otherwise its bytes are dropped.
			if(m_bNewKeyFrameArrive && len >= frmLen) {
				// we have fetched the 1st keyframe after receiving commands.
				m_CurFrameBufValidLen = frmLen;
				m_CurDispFrameIndex = frame_id;
				ProcessData(m_CurFrameBuf,0,frmLen,MediaShare.FOURCC_MJPG,m_CurWidth,m_CurHeight,isKeyFrame);
			}
			

		} catch (Exception e) {
			Log.i("Fail to handle frame", e.getMessage());
		}

		return false;
	}	
		
	
	private void handleHeartbeat() {
		
	}
	
	
	/**
	 * Writes each parameter as a 4-byte int through Utils.writeOffUiThread; for example, a fast
	 * forward at speed 4 sends 8 bytes for (3, 4). It returns false if building or writing throws.
	 */
	private boolean sendStreamCommand(int... params) {
		
		Log.d("Playback_HWThread", "sendStreamCommand(" + String.valueOf(params[0]) + ")");
		
		boolean ret_val = true;
		try {
			
			ByteBuffer bb = ByteBuffer.allocate(4 * params.length);

			for (int i=0; i < params.length; i++)
				bb.putInt(Utils.bigToLittleEndian(params[i]));
			
			ret_val = Utils.writeOffUiThread(m_outputstream, bb.array());
			
		} 
		catch (Exception e) {
			e.printStackTrace();
			ret_val = false;
		}
		
		return ret_val; 
	}
	
	/**
	 * From pause or stepping, the toggle resumes the stream before a following spacing command.
	 */
	private void SendPauseRequest() { 
		if (m_Status == MediaShare.PlayStatus.pause
				|| m_Status == MediaShare.PlayStatus.stepforward
				|| m_Status == MediaShare.PlayStatus.stepbackward)
			sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);
	}
	
	public void HandlePause() {

		// The toggle pauses a stream that plays; from pause or stepping it would play again.
		if (m_Status == MediaShare.PlayStatus.play
				|| m_Status == MediaShare.PlayStatus.fastforward
				|| m_Status == MediaShare.PlayStatus.fastbackward)
			sendStreamCommand(PLAYBACK_TOGGLE_PLAY_PAUSE);
		m_Status = MediaShare.PlayStatus.pause;
	}
	
	/**
	 * Resumes the stream if it is held, then sets the normal spacing of 1.
	 */
	public void HandlePlay() {

		SendPauseRequest();
		sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, 1);
		m_Status = MediaShare.PlayStatus.play;
	}
	
	/**
	 * The first press starts at speed 2, further presses double it to 4, 8 and 16, and the press
	 * after 16 wraps back to 2; the speed sent is returned.
	 */
	public int HandleFastForward() {

		if (m_Status != MediaShare.PlayStatus.fastforward) {
			SendPauseRequest();
			m_FFSpeed = 2;
		} 

		else {
			m_FFSpeed <<=1 ;
			if (m_FFSpeed > MAXSPEED)
				m_FFSpeed = 2;
		}

		sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, m_FFSpeed);
		m_Status = MediaShare.PlayStatus.fastforward;
		
		return m_FFSpeed;
	}
	
	/**
	 * Same cycle as fast forward, but the spacing is sent and returned as a negative number, for
	 * example -2 or -4.
	 */
	public int HandleFastBackward() {

		if (m_Status != MediaShare.PlayStatus.fastbackward) {				
			SendPauseRequest();
			m_FBSpeed = 2;
		} 

		else {
			m_FBSpeed <<=1 ;				
			if (m_FBSpeed > MAXSPEED)
				m_FBSpeed = 2;
		}
		
		sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING, -m_FBSpeed);
		m_Status = MediaShare.PlayStatus.fastbackward;
		
		return -m_FBSpeed;
	}
	
	/**
	 * A dir of zero counts as backward.
	 */
	public void HandleSingleStep(int dir) {
		int spacing;
		MediaShare.PlayStatus newStatus = MediaShare.PlayStatus.unknown;
		if(dir>0) {
			newStatus = MediaShare.PlayStatus.stepforward;
			spacing = 1;
		} else {
			newStatus = MediaShare.PlayStatus.stepbackward;
			spacing = -1;
		}


		// Entering stepping pauses a stream that plays; changing direction sends no toggle.
		// Every call sends one step.
		if (m_Status != newStatus) {
			HandlePause();
			m_Status = newStatus;
		}


		sendStreamCommand(PLAYBACK_SET_INTERFRAME_SPACING,spacing);
	}

		
}
