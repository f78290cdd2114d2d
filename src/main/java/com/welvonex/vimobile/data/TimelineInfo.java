/*
 * Keeps one camera's per-minute recording flags for a day and, on first request, draws them into a
 * 1440-by-1 bitmap that later calls reuse.
 */
package com.welvonex.vimobile.data;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Calendar;

/**
 * The recordings of one camera over one day, one value a minute; 0 means nothing was recorded.
 */
public class TimelineInfo {
    /**
     * Colour of a recorded minute.
     */
    private static final int RECORDED_COLOR = Color.rgb(0, 200, 0);

    private final int mCameraID;
    private final Calendar mDay;
    private final int[] mTimeline;
    private Bitmap mBitmap;

    public TimelineInfo(int cameraID, Calendar day, int[] timeline) {
        mCameraID = cameraID;
        // A copy, because the caller may go on moving its calendar.
        mDay = (Calendar) day.clone();
        mTimeline = timeline;
    }

    public Calendar getCalendar() {
        return mDay;
    }

    /**
     * The day as a strip one pixel high and one pixel a minute wide: recorded minutes in green,
     * the others transparent.
     */
    public synchronized Bitmap getBitmap() {
        // Built once under the lock and then cached; the timeline array is not copied, so changes
        // to it after the first call do not reach the bitmap.
        if (mBitmap == null) {
            int[] colors = new int[1440];
            // Index i is minute i of the day, so entry 540 colours pixel 540, which is 09:00. A
            // shorter timeline leaves the later minutes transparent, and entries past 1440 are
            // ignored.
            for (int i = 0; i < colors.length && i < mTimeline.length; i++) {
                colors[i] = mTimeline[i] != 0 ? RECORDED_COLOR : Color.TRANSPARENT;
            }
            mBitmap = Bitmap.createBitmap(colors, 1440, 1, Bitmap.Config.ARGB_8888);
        }
        return mBitmap;
    }
}
