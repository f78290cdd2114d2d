/*
 * Shows one camera's video on a SurfaceView, either live or as recorded playback, with each stream
 * decoded on its own worker thread. startLive chooses between a hardware-decoded live thread and
 * the inner VideoThread, which reads length-prefixed JPEG frames from a socket and draws them
 * itself. startPlayback chooses between hardware and MJPEG playback threads by comparing the
 * server's version. Starting either mode closes the other mode's thread, and surfaceDestroyed
 * closes both. The hosting Activity must implement CameraViewListener, which receives
 * surface-created and playback events.
 */
package com.welvonex.vimobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.welvonex.vimobile.data.Server;
import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;
import com.welvonex.vimobile.video.LiveStreaming_HWThread;
import com.welvonex.vimobile.video.MediaShare;
import com.welvonex.vimobile.video.Playback_HWThread;
import com.welvonex.vimobile.video.Playback_MjpgThread;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

/*
 * Camera View
 * 	This is responsible for connecting to a single camera and displaying live video
 * 
 */

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	//constants for display size and player
	public static final int DISPLAY_MODE_BEST_AVAILABLE = 0;
	public static final int DISPLAY_MODE_MJPEG = 1;
	public static final int DISPLAY_MODE_AVC = 2;
	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 2;
	public static final int SIZE_FULLSCREEN = 3;
	public static final int SIZE_ZOOM = 4;
	/**
	 * The POSITION values are bit masks read in drawToSurface: bit 1 puts the fps overlay at the
	 * top (otherwise the bottom), and bit 8 puts it at the left (otherwise the right); 9 = 8|1 is
	 * upper left and 6 sets neither bit, so it is lower right.
	 */
	public static final int POSITION_UPPER_LEFT = 9;
	public static final int POSITION_UPPER_RIGHT = 3;
	public static final int POSITION_LOWER_LEFT = 12;
	public static final int POSITION_LOWER_RIGHT = 6;
	private static final String TAG = "CameraView";
	private static final int INVALID_POINTER_ID = -1;
	private static float MAX_ZOOM = 10.0f;
	private static float MIN_ZOOM = 1.0f;
	/**
	 * Set on the frame paint around the fps overlay draw in drawToSurface, then reset to null.
	 */
	private static final PorterDuffXfermode mTransferMode = new PorterDuffXfermode(
			PorterDuff.Mode.DST_OVER);

	private boolean mShowFps = true;
	private Paint mOverlayPaint;
	private int mOverlayTextColor;
	private int mOverlayBackgroundColor;
	private int mOverlayPosition;
	private int mDisplayMode;
	private int mDisplayWidth;
	private int mDisplayHeight;
	private VideoThread mVideoThread;
	private boolean mRun = false;
	private boolean mIsSurfaceCreated = false;

	private ServerConnection mConnection;
	private CameraViewListener mCameraViewListener;

	private LiveStreaming_HWThread mLiveHWThread;
	private Playback_HWThread mPlayHWThread;
	private Playback_MjpgThread mPlayMjpgThread;
	private DisplayMetrics m_metrics;
	private Context m_context = null;
	private int m_VideoThreadType;
	private boolean m_bEnableHWCodec;
	/**
	 * API level 16 is the threshold used throughout: below it the hardware codec flag is always
	 * cleared before a stream starts.
	 */
	private final int m_sdkVersion = Build.VERSION.SDK_INT;
	private boolean mWarnOnZoom = true;

	// The factor by which the image should be scaled on a scale gesture
	private float mScaleFactor = 1.0f;
	
	private int mActivePointerId = INVALID_POINTER_ID;
	private float mStartX = 0;
	private float mStartY = 0;
	// Horizontal pan offset of the zoomed image
	private float mTranslateX = 0;

	// Vertical pan offset of the zoomed image
	private float mTranslateY = 0;

	public CameraView(Context context) {
		super(context);
		init(context);
		mCameraView = this;
	}

	public CameraView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
		mCameraView = this;
	}

	public CameraView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context);
		mCameraView = this;
	}

	/**
	 * Hardware decoding starts enabled only from API 16. The context must be an Activity that also
	 * implements CameraViewListener, or construction fails with a ClassCastException.
	 */
	private void init(Context context) {
		m_context = context;
		if (m_sdkVersion < 16) {
			m_bEnableHWCodec = false;
		} else {
			m_bEnableHWCodec = true;
		}

		getHolder().addCallback(this);
		setFocusable(true);
		mOverlayPaint = new Paint();
		mOverlayPaint.setTextAlign(Paint.Align.LEFT);
		mOverlayPaint.setTextSize(12);
		mOverlayPaint.setTypeface(Typeface.DEFAULT);
		mOverlayTextColor = Color.WHITE;
		mOverlayBackgroundColor = Color.BLACK;
		mOverlayPosition = CameraView.POSITION_LOWER_RIGHT;
		mDisplayMode = DISPLAY_MODE_AVC;
		// Usually 0 at construction time, before layout; real sizes arrive in surfaceChanged or
		// are re-read when a stream starts.
		mDisplayWidth = getWidth();
		mDisplayHeight = getHeight();
		mVideoThread = null;
		mLiveHWThread = null;
		mPlayHWThread = null;
		mPlayMjpgThread = null;

		// This call back makes sure that the activity that this is being added
		// to implements the necessary methods in CameraViewListener
		Activity activity = (Activity) context;
		try {
			mCameraViewListener = (CameraViewListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement CameraViewListener");
		}
	}	

	/**
	 * Holds this view so it can be handed to LiveStreaming_HWThread; assigned in each constructor
	 * after init.
	 */
	private CameraView mCameraView;

	/**
	 * Exceptions from Close are swallowed, and both references are cleared either way, so the next
	 * startLive always builds a fresh thread.
	 */
	private void CloseLiveStreamingThread() {
		try {
			if (mVideoThread != null) {
				mVideoThread.Close();
			} else if (mLiveHWThread != null) {
				mLiveHWThread.Close();
			}
		} catch (Exception ex) {
		}
		mVideoThread = null;
		mLiveHWThread = null;
	}

	private void ClosePlaybackThread() {
		try {
			if (mPlayHWThread != null) {
				mPlayHWThread.Close();
			} else if (mPlayMjpgThread != null) {
				mPlayMjpgThread.Close();
			}
		} catch (Exception ex) {
		}
		mPlayHWThread = null;
		mPlayMjpgThread = null;
	}

	/**
	 * The flag lets VideoThread skip frames until a surface exists; the listener callback tells
	 * the activity it can now start a stream.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mIsSurfaceCreated = true;
		mCameraViewListener.onSurfaceCreated();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Only a real, nonzero size change is forwarded. VideoThread needs no notice because
		// destRect reads mDisplayWidth and mDisplayHeight directly on every frame.
		if (width > 0 && height > 0
				&& (width != mDisplayWidth || height != mDisplayHeight)) {
			mDisplayWidth = width;
			mDisplayHeight = height;
			if (mPlayHWThread != null) {
				mPlayHWThread.UpdateNewDisplaySize(width, height);
			} else if (mPlayMjpgThread != null) {
				mPlayMjpgThread.UpdateNewDisplaySize(width, height);
			}

			if (mLiveHWThread != null) {
				mLiveHWThread.UpdateNewDisplaySize(width, height);
			}
		}
	}

	public Server m_Server = null;

	/**
	 * The threads draw into this surface, so they are closed before it goes away and the flag
	 * stops any further VideoThread drawing.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		CloseLiveStreamingThread();
		ClosePlaybackThread();
		m_metrics = null;
		mIsSurfaceCreated = false;
	}	

	private int mCameraID = 0;

	public void startPlayback(Server p_Server, int p_cameraID, int p_decodeType,
			Calendar p_TimeToStartPlayback) {
		mCameraID = p_cameraID;
		m_Server = p_Server;
		ServerConnection conn = null;
		if (m_Server != null) {
			conn = m_Server.getConnection();
		}

		CloseLiveStreamingThread();

		mRun = true;
		if (mPlayHWThread != null) {
			try {
				mPlayHWThread.Close();
			} catch (Exception ex) {
			}
		}
		mPlayHWThread = null;
		if (mPlayMjpgThread != null) {
			try {
				mPlayMjpgThread.Close();
			} catch (Exception ex) {
			}
		}
		mPlayMjpgThread = null;
		mDisplayWidth = getWidth();
		mDisplayHeight = getHeight();
		if (Utils.isAtLeastVersion(m_Server.getVersion(), "5.5.20.4")) {
			if ((p_decodeType == DISPLAY_MODE_MJPEG) || (m_sdkVersion < 16)) {
				// The cleared flag persists. After an MJPEG playback, a later startLive asking for
				// AVC on API 16+ also gets MJPEG, until SetHWCodecFlag(true) is called.
				m_bEnableHWCodec = false; // software decoder
			} 
			
			mPlayHWThread = new Playback_HWThread(this, getHolder(), conn,
					mCameraID, p_TimeToStartPlayback, mDisplayWidth,
					mDisplayHeight, m_context, m_bEnableHWCodec);

			if (mPlayHWThread != null) {
				mPlayHWThread.start();
				CurPlayStatus = MediaShare.PlayStatus.play;
			}

		} else {
			mPlayMjpgThread = new Playback_MjpgThread(this, getHolder(), conn,
					mCameraID, p_TimeToStartPlayback, mDisplayWidth,
					mDisplayHeight, m_context);

			if (mPlayMjpgThread != null) {
				mPlayMjpgThread.start();
				CurPlayStatus = MediaShare.PlayStatus.play;
			}

		}

	}

	// fall back to MJPEG live streaming when the hardware decoder fails
	public void restartOnDecoderFailure() {
		// Reuses the connection and camera id from the last startLive. Because the request is
		// MJPEG, it also clears m_bEnableHWCodec, so later live starts stay on MJPEG too.
		startLive(mConnection, mCameraID, DISPLAY_MODE_MJPEG);
	}

	/**
	 * 
	 * @param conn
	 * @param cameraID
	 * @param virtualThreadType
	 *            //1 to use Mjpeg, otherwise H264
	 */
	public void startLive(ServerConnection conn, int cameraID,
			int virtualThreadType) {
		mConnection = conn;
		mCameraID = cameraID;
		// Live and playback share the one surface, so any playback thread is stopped first.
		ClosePlaybackThread();
		mRun = true;
		
		// Any type other than MJPEG on API 16+ becomes AVC when the codec flag is set, and MJPEG
		// when it is not. An MJPEG request or an older API clears the flag, which persists for
		// later calls, and gets MJPEG.
		if ((virtualThreadType != DISPLAY_MODE_MJPEG)
				&& (m_sdkVersion >= 16)) {
			if (m_bEnableHWCodec) {
				virtualThreadType = DISPLAY_MODE_AVC;
			} else {
				virtualThreadType = DISPLAY_MODE_MJPEG;
			}
		} else {
			m_bEnableHWCodec = false;
			virtualThreadType = DISPLAY_MODE_MJPEG;
		}

		m_VideoThreadType = virtualThreadType;

		// The previous live thread is told to stop before a new one is started on the same holder.
		if (mVideoThread != null) {
			mVideoThread.Close();
		} else if (mLiveHWThread != null) {
			mLiveHWThread.Close();
		}
		mVideoThread = null;
		mLiveHWThread = null;
		// Sizes are re-read here because surfaceChanged only records sizes when they change.
		mDisplayWidth = getWidth();
		mDisplayHeight = getHeight();
		if (virtualThreadType != DISPLAY_MODE_MJPEG) {
			mLiveHWThread = new LiveStreaming_HWThread(mCameraView,
					getHolder(), conn, cameraID, mDisplayWidth, mDisplayHeight);
			if (mLiveHWThread != null) {
				mLiveHWThread.start();
			}
		} else {
			mVideoThread = new VideoThread(getHolder(), conn, cameraID);
			if (mVideoThread != null) {
				mVideoThread.start();
			}
		}
	}

	/**
	 * The status is set even when no playback thread exists. Each control is forwarded to
	 * whichever playback thread is non-null.
	 */
	public void Playback_Play() {
		CurPlayStatus = MediaShare.PlayStatus.play;
		if (mPlayHWThread != null) {
			mPlayHWThread.HandlePlay();
		}
		if (mPlayMjpgThread != null) {
			mPlayMjpgThread.HandlePlay();
		}
	}

	/**
	 * The last playback action requested through this view, set by startPlayback and the Playback_
	 * methods; it is not read back from the threads.
	 */
	public MediaShare.PlayStatus CurPlayStatus;

	public void Playback_Pause() {
		CurPlayStatus = MediaShare.PlayStatus.pause;
		if (mPlayHWThread != null) {
			mPlayHWThread.HandlePause();
		}
		if (mPlayMjpgThread != null) {
			mPlayMjpgThread.HandlePause();
		}
	}

	/**
	 * Returns the active playback thread's result, or 0 when no playback thread exists.
	 */
	public int Playback_FastReverse() {
		int nReturn;
		CurPlayStatus = MediaShare.PlayStatus.fastbackward;
		nReturn = 0;
		if (mPlayHWThread != null) {
			nReturn = mPlayHWThread.HandleFastBackward();
		}
		if (mPlayMjpgThread != null) {
			nReturn = mPlayMjpgThread.HandleFastBackward();
		}
		return nReturn;
	}

	public int Playback_FastForward() {
		int nReturn;
		CurPlayStatus = MediaShare.PlayStatus.fastforward;
		nReturn = 0;
		if (mPlayHWThread != null) {
			nReturn = mPlayHWThread.HandleFastForward();
		}
		if (mPlayMjpgThread != null) {
			nReturn = mPlayMjpgThread.HandleFastForward();
		}
		return nReturn;
	}

	/**
	 * The argument's sign picks the direction: 1 here, -1 in Playback_StepBack.
	 */
	public void Playback_StepForward() {
		CurPlayStatus = MediaShare.PlayStatus.stepforward;
		if (mPlayHWThread != null) {
			mPlayHWThread.HandleSingleStep(1);
		}
		if (mPlayMjpgThread != null) {
			mPlayMjpgThread.HandleSingleStep(1);
		}
	}

	public void Playback_StepBack() {
		CurPlayStatus = MediaShare.PlayStatus.stepbackward;
		if (mPlayHWThread != null) {
			mPlayHWThread.HandleSingleStep(-1);
		}
		if (mPlayMjpgThread != null) {
			mPlayMjpgThread.HandleSingleStep(-1);
		}
	}

	/**
	 * Only the hardware playback thread supports peeking. Without one, this returns false and
	 * leaves CurPlayStatus unchanged.
	 */
	public boolean Playback_Peek(Calendar PeekTime) {
		if (mPlayHWThread == null)
			return false;
		CurPlayStatus = MediaShare.PlayStatus.peek;
		return mPlayHWThread.HandlePeek(PeekTime);
	}

	/**
	 * Seeking leaves the status as pause, and it is ignored when only the MJPEG playback thread
	 * runs.
	 */
	public void Playback_Seek(Calendar SeekTime) {
		if (mPlayHWThread == null)
			return;
		CurPlayStatus = MediaShare.PlayStatus.pause;
		mPlayHWThread.HandleSeek(SeekTime);
	}

	/**
	 * Takes effect on the next startLive or startPlayback. It is the only shown way to re-enable
	 * hardware decoding after an MJPEG request cleared it.
	 */
	public void SetHWCodecFlag(boolean p_bEnableHWCodec) {
		m_bEnableHWCodec = p_bEnableHWCodec;
	}

	/**
	 * Stops only live streaming; a running playback thread keeps going until stopPlayback or
	 * surfaceDestroyed.
	 */
	public void Close() {
		stopLiveStreaming();
	}

	public void stopLiveStreaming() {
		CloseLiveStreamingThread();
	}

	public void stopPlayback() {
		ClosePlaybackThread();
	}

	/**
	 * MJPEG live reader: connects to the server's command port, sends one stream request, then
	 * decodes and draws each JPEG frame until the socket fails, the stream ends or the thread is
	 * interrupted.
	 */
	private class VideoThread extends Thread {
		private Socket mSocket;
		private final SurfaceHolder mSurfaceHolder;
		private final ServerConnection mConnection;
		private final int mCameraID;
		private Rect mDestRect;
		private boolean mIsCancelled;

		// fps counter fields
		private Bitmap mBitmap;
		private int mFpsLeft;
		private int mFpsTop;
		private String mFps;
		private Rect mSourceRect;
		/**
		 * Frames drawn since mStart; the count becomes the fps text once a second has passed.
		 */
		int mFrameCounter = 0;
		long mStart = System.currentTimeMillis();
		private Canvas mCanvas = null;
		private Paint mPaint = new Paint();

		public VideoThread(SurfaceHolder surfaceHolder,
				ServerConnection connection, int cameraID) {
			mSurfaceHolder = surfaceHolder;
			mConnection = connection;
			mCameraID = cameraID;
		}

		/**
		 * Maps a frame into the surface by mDisplayMode, which init sets to DISPLAY_MODE_AVC.
		 * MJPEG mode centres the frame at its own size, SIZE_FULLSCREEN stretches it over the
		 * surface, and any other value returns null.
		 */
		private Rect destRect(int bmw, int bmh) {
			Rect dr = null;

			switch (mDisplayMode) {
			case DISPLAY_MODE_MJPEG: {
				int dx = 0, dy = 0;

				dx = mDisplayWidth / 2 - bmw / 2;
				dy = mDisplayHeight / 2 - bmh / 2;
				dr = new Rect(dx, dy, dx + bmw, dy + bmh);
				break;
			}
			case DISPLAY_MODE_AVC: {
				// Fits the frame by aspect ratio. Example: 640x480 in 1080x1920 gives bmasp 1.333,
				// dw 1080 and dh 810, which is no taller than 1920, so dx is 0, dy is 960-405 =
				// 555, and the rect is (0,555,1080,1365).
				float bmasp = (float) bmw / (float) bmh;
				int dw = mDisplayWidth;
				int dh = (int) (mDisplayWidth / bmasp);
				if (dh > mDisplayHeight) {
					dh = mDisplayHeight;
					dw = (int) (mDisplayHeight * bmasp);
				}
				int dx, dy;

				// Initial center position
				dx = (mDisplayWidth / 2 - dw / 2);
				dy = mDisplayHeight / 2 - dh / 2;
				// Zoom scales the fitted size and re-centres before adding the pan. At scale 2 the
				// example becomes 2160x1620, with dx = 540-1080 = -540 and dy = 960-810 = 150,
				// then shifted by mTranslateX and mTranslateY.
				if (mScaleFactor > 1.0f) {
					dw *= mScaleFactor;
					dh *= mScaleFactor;
					// Center the scaled image
					dx = mDisplayWidth / 2 - dw / 2;
					dy = mDisplayHeight / 2 - dh / 2;

					// Apply the pan offset
					dx += mTranslateX;
					dy += mTranslateY;
				}

				dr = new Rect(dx, dy, dx + dw, dy + dh);
				break;
			}
			case SIZE_FULLSCREEN: {
				dr = new Rect(0, 0, mDisplayWidth, mDisplayHeight);
				break;
			}
			default: {
			}
			}
			return dr;
		}

		/**
		 * Builds a bitmap 2 px wider and taller than the text bounds, fills it with the background
		 * colour and draws the text 1 px in. The baseline is centred using ascent plus descent.
		 * This leaves the shared overlay paint set to the text colour.
		 */
		private Bitmap makeFpsOverlay(Paint paint, String text) {
			Rect b = new Rect();
			paint.getTextBounds(text, 0, text.length(), b);
			int bwidth = b.width() + 2;
			int bheight = b.height() + 2;
			Bitmap bitmap = Bitmap.createBitmap(bwidth, bheight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			paint.setColor(mOverlayBackgroundColor);
			canvas.drawRect(0, 0, bwidth, bheight, paint);
			paint.setColor(mOverlayTextColor);
			canvas.drawText(text, -b.left + 1,
					(bheight / 2 - ((paint.ascent() + paint.descent()) / 2)) + 1,
					paint);
			return bitmap;
		}

		/**
		 * Waits 500 ms, then shuts down and closes the socket. Closing the socket makes a read
		 * blocked in run throw, and run's catch then ends the thread.
		 */
		public void Close() {

			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}

			if (mSocket == null)
				return;

			try {
				if (mSocket.isConnected()) {
					mSocket.shutdownInput();
					mSocket.shutdownOutput();
				}
			} catch (Exception ex) {
			}
			try {
				mSocket.close();
			} catch (Exception ex) {
			}
			mSocket = null;
		}

		@Override
		public void run() {
			// The request is one client-type byte, a 4-byte length that counts those 5 header
			// bytes plus the UTF-8 envelope, then the envelope. A 200-byte envelope gives a
			// 205-byte buffer whose length field is 205, passed through Utils.bigToLittleEndian
			// before ByteBuffer's default big-endian putInt.
			InetSocketAddress inetSockAddr = new InetSocketAddress(
					mConnection.getAddress(), mConnection.getCommandPort());
			CommandChannelCommand command = new CommandChannelCommand(
					CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH, CommandChannelCommand.CMD_CODE_STREAM_IMAGES_NEW,
					mConnection, 0,
					0, 0,
					Integer.toString(mCameraID), "", "");

			try {
				mSocket = new Socket();
				// Connection attempts give up after 5000 ms; the exception lands in the outer
				// catch and the thread ends.
				mSocket.connect(inetSockAddr, 5000);

				DataOutputStream out = new DataOutputStream(
						mSocket.getOutputStream());
				DataInputStream in = new DataInputStream(
						mSocket.getInputStream());

				String msg = command.getSoapEnvelope();
				if (msg != null) {
					ByteBuffer bf = ByteBuffer.allocate(5 + msg.getBytes("UTF-8").length);
					bf.put((byte) CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH);
					bf.putInt(Utils.bigToLittleEndian(5 + msg.getBytes("UTF-8").length));
					bf.put(msg.getBytes("UTF-8"));

					out.write(bf.array());
				}

				// Each frame is a little-endian int length, a little-endian int frame number, then
				// length bytes of JPEG data.
				byte[] hbuf = new byte[4];
				byte[] hbuf2 = new byte[4];
				byte[] pbuf = new byte[4096];
				ByteArrayOutputStream bos = null;

				int size = 0;

				while (mSocket.isConnected()) {
					if (Thread.interrupted())
						break;

					do {
						size = 0;

						in.readFully(hbuf, 0, hbuf.length);
						in.readFully(hbuf2, 0, hbuf2.length);

						final ByteBuffer ib1 = ByteBuffer.wrap(hbuf);
						ib1.order(ByteOrder.LITTLE_ENDIAN);
						final int imageLength = ib1.getInt();
						// A negative length cannot be read as a size, so it ends the stream
						// through the outer catch.
						if (imageLength < 0) {
							throw new IOException("Invalid frame length: "
									+ imageLength);
						}

						// frame number, not used
						final ByteBuffer ib2 = ByteBuffer.wrap(hbuf2);
						ib2.order(ByteOrder.LITTLE_ENDIAN);
						ib2.getInt();

						bos = new ByteArrayOutputStream();

						// Reads at most the bytes still owed to this frame, so the next frame's
						// header is never consumed. Example: a 10000-byte frame takes reads of
						// 4096, 4096 and 1808. A zero length reads 0 bytes, decodes nothing and
						// moves on to the next header.
						while (true) {
							final int nread = in.read(pbuf, 0, Math.min(
									imageLength - size, pbuf.length));

							if (nread > 0) {
								bos.write(pbuf, 0, nread);
								size += nread;
							}
							if (nread <= 0 || size >= imageLength) {
								bos.flush();

								// decode the image
								final byte[] data = bos.toByteArray();
								Bitmap frame = BitmapFactory
										.decodeByteArray(data, 0,
												Math.min(imageLength, data.length));

								if (frame != null) {
									drawToSurface(frame);
								}
								// At end of stream the partial data is decoded and drawn first,
								// and then the exception leaves the loop.
								if (nread < 0) {
									throw new IOException("Stream closed");
								}
								break;
							}
						}
					} while (false);
				}

				out.close();
				in.close();
			} catch (Exception ex) {
			}
			// Releases the socket after any exit from the loop, including the silent catch above.
			if (mSocket != null && mSocket.isConnected()) {
				try {
					mSocket.close();
				} catch (IOException ex) {
				}
			}
		}

		/**
		 * Frames are dropped until the surface exists. The canvas is unlocked in finally only if
		 * it was locked, so an exception while drawing does not leave the surface locked.
		 */
		private void drawToSurface(Bitmap bitmap) {
			if (!mIsSurfaceCreated) {
				return;
			}
			try {

				mCanvas = mSurfaceHolder.lockCanvas();
				synchronized (mSurfaceHolder) {
					mDestRect = destRect(bitmap.getWidth(),
							bitmap.getHeight());

					mCanvas.drawColor(Color.BLACK);
					mCanvas.drawBitmap(bitmap, null, mDestRect, mPaint);

					if (mShowFps) {
						mPaint.setXfermode(mTransferMode);
						if (mBitmap != null) {
							// The overlay is aligned to the frame's drawn rect, not the surface.
							// With LOWER_RIGHT (6), top = mDestRect.bottom - overlay height and
							// left = mDestRect.right - overlay width. No overlay is drawn during
							// the first second, while mBitmap is still null.
							mFpsTop = (mOverlayPosition & 1) == 1 ? mDestRect.top
									: mDestRect.bottom - mBitmap.getHeight();
							mFpsLeft = (mOverlayPosition & 8) == 8 ? mDestRect.left
									: mDestRect.right - mBitmap.getWidth();
							mCanvas.drawBitmap(mBitmap, mFpsLeft, mFpsTop, null);
						}
						mPaint.setXfermode(null);
						mFrameCounter++;
						// The count covers at least 1000 ms. For example, 15 frames over 1.02 s
						// shows "15 fps", and that bitmap is drawn on the following frames.
						if ((System.currentTimeMillis() - mStart) >= 1000) {
							mFps = String.valueOf(mFrameCounter) + " fps";
							mFrameCounter = 0;
							mStart = System.currentTimeMillis();
							mBitmap = makeFpsOverlay(mOverlayPaint, mFps);
						}
					}
				}
			} finally {
				if (mCanvas != null) {
					mSurfaceHolder.unlockCanvasAndPost(mCanvas);
				}
			}
		}

	}

	/**
	 * Copies the root view's drawing cache into a new bitmap so the cache can be disabled and
	 * destroyed before returning.
	 */
	public Bitmap getBitmap() {
		this.isHardwareAccelerated();
		View view = this.getRootView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache(true);
		Bitmap b = Bitmap.createBitmap(view.getDrawingCache(true));
		view.setDrawingCacheEnabled(false);
		view.destroyDrawingCache();
		return b;
	}

	public void preview(){
		
	}

	/*
	 * This interface is implemented by the activity that hosts CameraView;
	 * this is how CameraView reports surface and playback events to the
	 * activity.
	 */
	public interface CameraViewListener {
		/**
		 * called when surface is created
		 */
		public void onSurfaceCreated();

		/**
		 * Reached through TriggerPlaybackEvent with the playback position and file-list state.
		 */
		public void onPlayBackUpdate(boolean visibleTop,
				Date currentlyDisplayedTime,
				MediaShare.PlaybackFileListStatus playbackFileHeaderStatus);

		public void onPlayBackNoRecordedDataOfTheSelectedDay(
				Calendar requestedDate);
	}

	/**
	 * Calls the listener directly on the calling thread. A caller that is not on the UI thread
	 * therefore reaches the activity off the UI thread.
	 */
	public void TriggerPlaybackEvent(boolean visibleTop,
			Date currentlyDisplayedTime,
			MediaShare.PlaybackFileListStatus playbackFileHeaderStatus) {
		mCameraViewListener.onPlayBackUpdate(visibleTop,
				currentlyDisplayedTime, playbackFileHeaderStatus);
	}

	/**
	 * Relays the day that had no recorded data to the hosting activity, also on the calling
	 * thread.
	 */
	public void TriggerPlaybackNoRecordedDataOfTheSelectedDay(
			Calendar requestedDate) {
		mCameraViewListener
				.onPlayBackNoRecordedDataOfTheSelectedDay(requestedDate);
	}	
}
