package com.welvonex.vimobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.welvonex.vimobile.data.ServerConnection;
import com.welvonex.vimobile.data.TimelineInfo;
import com.welvonex.vimobile.tcpchannel.CommandChannelCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of a custom view to allow displaying the recorded timeline for
 * a specific camera
 * 
 */
public class TimelineView extends View {

	/**
	 * size for the hour markers lines in the timeline
	 */
	private static final int HOUR_MARKER_BG_HEIGHT = 20;

	/**
	 * number of pixels between hour markers
	 */
	private static final int PIXELS_PER_HOUR = 60;

	/**
	 * default font size
	 */
	private static final int HOUR_FONT_SIZE = 16;

	/** hour labels */
	private static final String[] HOURS = { "12am", "1am", "2am", "3am", "4am",
			"5am", "6am", "7am", "8am", "9am", "10am", "11am", "12pm", "1pm",
			"2pm", "3pm", "4pm", "5pm", "6pm", "7pm", "8pm", "9pm", "10pm",
			"11pm" };

	/**
	 * color used for the center indicator line
	 */
	private final String INDICATOR_COLOR = "#FFA500";

	/**
	 * the background color for the lines marking alternating hours
	 */
	private static final int BG_COLOR_EVEN = Color.parseColor("#E0E0E0");

	private static final int BG_COLOR_ODD = Color.parseColor("#C0C0C0");

	private static final float DEFAULT_SCALE = 2;

	private static final float MAX_SCALE = 5;

	/**
	 * the width of the indicator line in the center of the view showing the
	 * current time
	 */
	private static final int INDICATOR_WIDTH = 3;

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMdd");

	/**
	 * the camera id of this timeline view
	 */
	private int mCameraID;

	/**
	 * handles camera operations
	 */
	private ServerConnection mServerConnection;

	private Bitmap mTimelineMarkerBitmap;

	/**
	 * linked paint for drawing the hour label text.
	 */
	private final Paint mLabelPainter;

	/**
	 * linked paint for drawing background lines
	 */
	private final Paint mHourBackgroundPainter;

	/**
	 * paint for drawing the recording information
	 */
	private final Paint mTimelinePainter;

	/**
	 * paint for drawing the center indicator line
	 */
	private final Paint mIndicatorPainter;

	/**
	 * center indicator that shows the current time
	 */
	private final Bitmap mIndicator;

	/**
	 * the font size for the timelines keyframe labels
	 */
	private int mFontSize;

	/**
	 * The control's width
	 */
	private int mControlWidthInPixels;

	/**
	 * a generic density value
	 */
	private float mDensity;

	/**
	 * The control's height relative to parent
	 */
	private int mControlHeightInPixels;

	/**
	 * The control's center X position relative to parent
	 */
	private int mControlCenterX;

	/**
	 * The control's center Y position relative to parent
	 */
	private int mControlCenterY;

	/**
	 * the current date/time
	 */
	private Calendar mCurrentDay;

	/**
	 * horizontal scale
	 */
	private float mScale = DEFAULT_SCALE;

	/**
	 * the number of pixels representing each hour label
	 */
	private float mPixelsPerHour = 60 * mScale;

	/**
	 * cache of the timeline info of each day, keyed by the day of the year
	 */
	private ConcurrentHashMap<Integer, TimelineInfo> mTimelineInfoCache;

	/**
	 * listener to the scale gesture
	 */
	private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Pinch changes multiply the scale, which is then clamped to 2..5. One minute
			// therefore always spans 2 to 5 pixels; at scale 3 an hour is 180 pixels wide.
			mScale *= detector.getScaleFactor();
			mScale = Math.max(DEFAULT_SCALE, Math.min(mScale, MAX_SCALE));
			// Must stay 60 * mScale so the hour bands line up with the recording bitmap, which is
			// drawn at mScale pixels per minute.
			mPixelsPerHour = 60 * mScale;
			invalidate();

			return true;
		}
	};

	TimelineViewListener mListener;

	/**
	 * a flag indicating a touch and scroll operation is underway. When this is
	 * true, the view Should not be automatically synced to the current time.
	 * When the scroll operation ends, time should be synced again.
	 */
	private boolean mIsScrolling = false;

	GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		private final int SWIPE_MIN_DISTANCE = 120;

		private final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// Pixels become time at mScale pixels per minute, counted in milliseconds so that steps
			// smaller than a minute's pixels still add up: a 30 pixel drag at scale 2 moves 15
			// minutes. Dragging left (positive distanceX) moves forward in time. mCurrentDay is the
			// Calendar passed to initTimeline, so the caller's instance moves too.
			mCurrentDay.add(Calendar.MILLISECOND, (int) (distanceX * 60000 / mScale));
			// Day-of-year keys of the neighbouring days, matching the keys used by loadTimeline
			// and onDraw.
			int yesterday = dayKey(-1);
			int tomorrow = dayKey(1);

			// Neighbours are fetched before they scroll into view so onDraw finds them when
			// midnight is on screen. loadTimeline also returns early for days already cached.
			if (!mTimelineInfoCache.containsKey(yesterday)) {
				Calendar prevDay = (Calendar) mCurrentDay.clone();
				prevDay.add(Calendar.DAY_OF_MONTH, -1);
				loadTimeline(mServerConnection, mCameraID, prevDay);
			}
			if (!mTimelineInfoCache.containsKey(tomorrow)) {
				Calendar nextDay = (Calendar) mCurrentDay.clone();
				nextDay.add(Calendar.DAY_OF_MONTH, 1);
				loadTimeline(mServerConnection, mCameraID, nextDay);
			}

			invalidate();
			// mListener is never null here, because the constructor throws unless the Activity
			// implements the listener.
			mListener.onTimelineScroll(mCurrentDay);
			return true;

		}

	};

	private GestureDetector mGestureDetector;

	private ScaleGestureDetector mScaleGestureDetector;

	public TimelineView(Context context) {
		this(context, null);
	}

	public TimelineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimelineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTimelinePainter = new Paint();
		mLabelPainter = new Paint();
		mHourBackgroundPainter = new Paint();
		mIndicatorPainter = new Paint();
		mIsScrolling = false;
		mTimelineInfoCache = new ConcurrentHashMap<Integer, TimelineInfo>();
		mScaleGestureDetector = new ScaleGestureDetector(context,
				mScaleGestureListener);
		mGestureDetector = new GestureDetector(context,
				mSimpleOnGestureListener);
		mIndicator = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_indicator);
		// The context must be an Activity that implements TimelineViewListener. A non-Activity
		// context fails on this cast; an Activity that is not a listener fails on the next cast,
		// with a clearer message.
		Activity cxtActivity = (Activity) context;
		try {
			mListener = (TimelineViewListener) cxtActivity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(cxtActivity.toString()
					+ " must implement TimelineViewListener");
		}

		// properly scale the font by the screen's density
		mDensity = getResources().getDisplayMetrics().density;
		// Label size is 10 dp in pixels, e.g. 20 px at density 2. It also sets the label baseline
		// and the height of the hour band.
		mFontSize = Math.round(mDensity * 10f);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// used to conditionally draw the recording view of surrounding days
		boolean onEarlyHour = false;
		boolean onLateHour = false;

		// initTimeline must have run first, since mCurrentDay is null until then.
		int currentHour = mCurrentDay.get(Calendar.HOUR_OF_DAY);
		int currentMinute = mCurrentDay.get(Calendar.MINUTE);
		// Pixels from the start of the current hour to the center. At 14:30 and scale 2, the 2pm
		// boundary sits 60 pixels left of center.
		float offset = -1 * currentMinute * mScale;
		float currentPosition = (mControlCenterX + offset);
		int hourIndex = currentHour;

		// find the first fully visible hour position in view
		while (true) {

			// Steps back at least one hour until a boundary lies at or left of the view edge, so
			// the first band covers the left edge. Dropping below hour 0 means the previous day's
			// tail is visible.
			hourIndex--;

			if (hourIndex < 0) {
				onEarlyHour = true;
				hourIndex = 23;
			}

			currentPosition -= mPixelsPerHour;

			if (currentPosition <= 0) {
				break;
			}
		}

		// draw the alternating hour backgrounds and labels
		while (currentPosition < mControlWidthInPixels) {

			// Each pass draws one hour from its boundary; the loop ends once a boundary passes the
			// right edge.
			float stopPosition = currentPosition + mPixelsPerHour;

			// Even and odd hours alternate shades. hourIndex stays within 0..23, so it also
			// indexes HOURS.
			mHourBackgroundPainter.setColor(hourIndex % 2 == 0 ? BG_COLOR_EVEN
					: BG_COLOR_ODD);

			// The line lies on y = 0 and uses the wide stroke set in initTimeline. The stroke is
			// centered on the line, so only its lower half falls inside the view.
			canvas.drawLine(currentPosition, 0, stopPosition, 0,
					mHourBackgroundPainter);

			canvas.drawText(HOURS[hourIndex], currentPosition, mFontSize,
					mLabelPainter);
			currentPosition += mPixelsPerHour;

			hourIndex++;

			if (hourIndex > 23) {

				// Passing 23 after an earlier midnight crossing only returns to today's hours.
				// Without such a crossing, it means tomorrow's start is on screen.
				if (!onEarlyHour) {
					hourIndex = 0;
					onLateHour = true;

				} else {
					hourIndex = 0;
				}
			}
		}

		int dayOfYear = mCurrentDay.get(Calendar.DAY_OF_YEAR);
		TimelineInfo timelineInfo = mTimelineInfoCache.get(dayOfYear);

		// draw the recording data
		int left = (int) (mControlCenterX - ((currentHour * 60 + currentMinute) * mScale));
		// left is the x of today's midnight: at 14:30 and scale 2 it is 870 minutes * 2 = 1740
		// pixels left of center. A day is 1440 * mScale wide, 2880 pixels at scale 2.
		int right = (int) (left + mScale * 1440f);
		// The day's bitmap is stretched over that span, in a 12 pixel strip starting at the
		// vertical center.
		Rect timelineRect = new Rect(left, mControlCenterY, right,
				mControlCenterY + 12);

		// Days still loading hold the placeholder entry from loadTimeline; only uncached days are
		// skipped.
		if (timelineInfo != null) {
			canvas.drawBitmap(timelineInfo.getBitmap(), null, timelineRect,
					mTimelinePainter);
		}

		// Width of one full day, used for both neighbours: yesterday ends at left and tomorrow
		// starts at right.
		float dayWidth = mScale * 1440f;
		if (onEarlyHour) {
			int yesterday = dayKey(-1);
			TimelineInfo prevTimeInfo = mTimelineInfoCache.get(yesterday);
			if (prevTimeInfo != null) {
				Rect prevTimelineRect = new Rect(
						(int) (left - dayWidth), mControlCenterY,
						left, mControlCenterY + 12);
				canvas.drawBitmap(prevTimeInfo.getBitmap(), null,
						prevTimelineRect, mTimelinePainter);
			}
		}
		if (onLateHour) {
			int tomorrow = dayKey(1);
			TimelineInfo nextTimeInfo = mTimelineInfoCache.get(tomorrow);
			if (nextTimeInfo != null) {
				Rect nextTimelineRect = new Rect(right, mControlCenterY,
						(int) (right + dayWidth), mControlCenterY
								+ 12);
				canvas.drawBitmap(nextTimeInfo.getBitmap(), null,
						nextTimelineRect, mTimelinePainter);
			}
		}
		// draw the time indicator in the center
		canvas.drawLine(mControlCenterX, 0, mControlCenterX,
				mControlHeightInPixels, mIndicatorPainter);
	}

	/**
	 * The cache key of the day the given number of days from the current one. After a leap year,
	 * January 1st's yesterday is 366.
	 */
	private int dayKey(int days) {
		Calendar day = (Calendar) mCurrentDay.clone();
		day.add(Calendar.DATE, days);
		return day.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Cached size and center are updated only when the layout changes.
		if (changed) {
			mControlWidthInPixels = r - l;
			mControlHeightInPixels = b - t;

			// store the center position to use in drawing later
			mControlCenterX = Math.round(mControlWidthInPixels / 2);
			// Integer division happens before rounding, so odd sizes round down: a width of 1081
			// gives a center of 540.
			mControlCenterY = Math.round(mControlHeightInPixels / 2);

		}
	}

	public void syncTimeline(Date date) {

		/*
		 * this function won't overwrite the time while the timeline is being
		 * scrolled. It is intended to keep the timeline synced with the
		 * displayVideoView
		 */
		if (!mIsScrolling) {
			mCurrentDay.setTime(date);
			invalidate();
		}
	}

	/**
	 * Returns the live Calendar, not a copy; changing it moves the timeline on the next draw.
	 */
	public Calendar getCurrentTime() {
		return mCurrentDay;

	}

	public void initTimeline(ServerConnection serverConnection, int cameraID,
			Calendar currentDay) {

		// Must be called before the view is drawn or touched. The given Calendar is kept rather
		// than copied, and scrolling advances it in place.
		mServerConnection = serverConnection;

		// set view values
		mCameraID = cameraID;
		mCurrentDay = currentDay;

		// initialize paint values
		mLabelPainter.setColor(Color.BLACK);

		mLabelPainter.setTextSize(mFontSize);

		// background of the timeline recording information
		mHourBackgroundPainter.setStrokeWidth(mFontSize * 2 + 6);
		mHourBackgroundPainter.setAntiAlias(false);
		mHourBackgroundPainter.setFilterBitmap(false);

		mIndicatorPainter.setColor(Color.parseColor(INDICATOR_COLOR));
		mIndicatorPainter.setStrokeWidth(INDICATOR_WIDTH);

		// load timelines
		loadTimeline(serverConnection, cameraID, currentDay);

		// Yesterday and tomorrow are loaded as well, so hours near midnight have data on both
		// sides.
		Calendar prevDay = (Calendar) currentDay.clone();
		prevDay.add(Calendar.DATE, -1);
		loadTimeline(serverConnection, cameraID, prevDay);

		Calendar nextDay = (Calendar) currentDay.clone();
		nextDay.add(Calendar.DATE, 1);
		loadTimeline(serverConnection, cameraID, nextDay);

		invalidate();

	}

	public void loadTimeline(ServerConnection serverConnection, int cameraID,
			Calendar currentDay) {

		// check if value is cached
		Integer dayOfYear = currentDay.get(Calendar.DAY_OF_YEAR);
		// The cache is keyed by day of year. A day that is already cached or still loading is not
		// requested again.
		if (mTimelineInfoCache.containsKey(dayOfYear)) {
			return;
		}

		// add empty timelineInfo to cache
		int[] timeline = new int[1440];
		// A zero-filled placeholder goes in first. Repeated calls while the task runs then start
		// no second request, and onPostExecute's replace finds an entry.
		TimelineInfo timelineInfo = new TimelineInfo(mCameraID, currentDay,
				timeline);
		mTimelineInfoCache.putIfAbsent(dayOfYear, timelineInfo);
		LoadTimelineInfoTask getInfoTask = new LoadTimelineInfoTask(
				serverConnection, cameraID, currentDay);
		// The thread pool lets several days load in parallel instead of queueing on the serial
		// default executor.
		getInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * An asynchronous task to get the timeline info for this camera and the
	 * given day from the server's command channel.
	 */
	private class LoadTimelineInfoTask extends
			AsyncTask<Void, Void, TimelineInfo> {

		public static final String TIMELINE_CACHE = "TIMELINE_CACHE";

		/**
		 * the server connection used to reach the command channel
		 */
		private final ServerConnection mConnection;

		/**
		 * The cameraID is used to build the correct query which is passed to
		 * the server.
		 */
		private final int mCameraID;

		private final Calendar mCalendar;

		/**
		 * @param connection
		 *            the connection to the server
		 * @param cameraID
		 *            the camera's unique ID for building the appropriate server
		 *            request
		 * @param calendar
		 *            the day to load
		 */
		public LoadTimelineInfoTask(ServerConnection connection, int cameraID,
				Calendar calendar) {
			mConnection = connection;
			mCameraID = cameraID;
			// A copy, because initTimeline hands over the Calendar that scrolling and syncTimeline
			// move.
			mCalendar = (Calendar) calendar.clone();
		}

		@Override
		protected TimelineInfo doInBackground(Void... voids) {

			byte[] buffer;
			int read = 0;
			int totalBytesReceived = 0;
			byte[] data = new byte[4096];
			Socket commandSocket = null;
			// One entry per minute of the day; minutes past the end of a short reply stay zero.
			int[] timeline = new int[1440];

			try {

				// Calendar.MONTH is zero-based, hence the + 1. Fields are not zero-padded, giving
				// month/day/year followed by a fixed midnight time.
				String month = String.valueOf(mCalendar.get(Calendar.MONTH) + 1);
				String day = String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH));
				String year = String.valueOf(mCalendar.get(Calendar.YEAR));
				String timelineDate = month + "/" + day + "/" + year
						+ " 00:00:00 AM";

				InetSocketAddress commandAddress = new InetSocketAddress(
						mConnection.getAddress(), mConnection.getCommandPort());

				CommandChannelCommand cmd = new CommandChannelCommand(
						CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH,
						CommandChannelCommand.CMD_CODE_GetOneDayTimeLineInfo, mConnection, mCameraID, 0, 0, timelineDate, "",
						"");

				commandSocket = new Socket();
				// Connecting and each read time out after 5000 ms, and that failure lands in the
				// catch below.
				commandSocket.connect(commandAddress, 5000);
				commandSocket.setSoTimeout(5000);

				DataOutputStream outStream = new DataOutputStream(
						commandSocket.getOutputStream());
				DataInputStream inStream = new DataInputStream(
						commandSocket.getInputStream());

				// prepare and send message
				String soapEnvelope = cmd.getSoapEnvelope();
				if (soapEnvelope != null) {
					// Frame layout: one type byte, then a four-byte length counting these five
					// header bytes plus the envelope, then the envelope.
					ByteBuffer buff = ByteBuffer.allocate(5 + soapEnvelope
							.getBytes("UTF-8").length);
					buff.put((byte) CommandChannelCommand.CLIENT_TYPE_MOBILE_HIBANDWIDTH);
					// putInt writes big-endian by default, so the reversed value goes on the wire
					// little-endian: a length of 105 is sent as 69 00 00 00.
					buff.putInt(Utils
							.bigToLittleEndian(5 + soapEnvelope.getBytes("UTF-8").length));
					buff.put(soapEnvelope.getBytes("UTF-8"));
					outStream.write(buff.array());
				}

				if (commandSocket.isConnected()) {

					// wait for response on the same socket
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Reads until 1440 bytes, one per minute, have arrived or the stream ends.
					while (true) {

						read = inStream.read(data, 0, data.length);
						if (read > 0) {
							baos.write(data, 0, read);
							totalBytesReceived += read;
							if (totalBytesReceived >= 1440)
								break;
						}
						if (read <= 0)
							break;
					}
					baos.flush();
					if (totalBytesReceived > 0) {
						buffer = baos.toByteArray();
						for (int i = 0; i < buffer.length; i++) {
							// Each byte widens as a signed value, so bytes above 0x7F become
							// negative entries.
							timeline[i] = buffer[i];
						}
					}
					baos.close();

				}

				outStream.close();
				inStream.close();
				if (commandSocket.isConnected()) {
					commandSocket.close();
				}

			} catch (Exception ex) {
				// Closing the socket closes its streams too. A failed day is no day: onPostExecute
				// drops its placeholder, so the day is asked for again the next time it is loaded.
				try {
					if (commandSocket != null) {
						commandSocket.close();
					}
				} catch (Exception e) {
				}
				return null;
			}
			return new TimelineInfo(mCameraID, mCalendar, timeline);
		}

		@Override
		protected void onPostExecute(TimelineInfo result) {
			// Runs on the UI thread. replace only updates an existing key, so it swaps out the
			// placeholder and adds nothing if the key is gone. A failed load (null) removes the
			// placeholder instead.
			Integer dayOfYear = mCalendar.get(Calendar.DAY_OF_YEAR);
			if (result == null) {
				mTimelineInfoCache.remove(dayOfYear);
			} else {
				mTimelineInfoCache.replace(dayOfYear, result);
			}
			invalidate();
		}

	}

	/**
	 * a callback interface to allow timeline data to be sent to any clients
	 *
	 */
	public interface TimelineViewListener {
		/**
		 * Called after every scroll step with the live Calendar, not a copy.
		 */
		public void onTimelineScroll(Calendar currentTime);

		/**
		 * Start and end bracket the touch during which syncTimeline is ignored.
		 */
		public void onTimelineScrollStart();

		public void onTimelineScrollEnd();
	}

	/**
	 * Updates the scrolling state and dispatches the event into the
	 * scale and gesture detectors, falling back to the default handling when
	 * neither of them consumes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// While this is true, syncTimeline leaves the time alone, so playback updates do not
			// fight the finger.
			mIsScrolling = true;
			mListener.onTimelineScrollStart();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsScrolling = false;
			mListener.onTimelineScrollEnd();
			break;
		default:
			break;
		}

		boolean retVal = mScaleGestureDetector.onTouchEvent(ev);
		// The gesture detector comes first in this expression, so it always sees the event even
		// when the scale detector consumed it.
		retVal = mGestureDetector.onTouchEvent(ev) || retVal;
		return (retVal || super.onTouchEvent(ev));

	}
}
