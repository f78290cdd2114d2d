/*
 * Pairs a decoded frame image with its tick time stamp and turns that stamp into a Date and
 * formatted text.
 */
package com.welvonex.vimobile.data;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A recorded frame with its time stamp. The time is in 100-ns ticks since 0001-01-01 of the
 * local wall-clock time, as the playback stream sends it.
 */
public class VideoFrame {
    /**
     * Ticks of 1970-01-01 00:00.
     */
    private static final long EPOCH_TICKS = 621355968000000000L;

    private final long mTime;
    private final Bitmap mImage;

    public VideoFrame(long time, Bitmap image) {
        mTime = time;
        mImage = image;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public Date getDateTime() {
        // One millisecond is 10000 ticks, so EPOCH_TICKS plus 36,000,000,000 gives 3,600,000 ms,
        // which is 01:00. Subtracting the zone offset reads this as local time: at UTC+2 the Date
        // is 23:00 UTC the day before, which formats back to 01:00 locally.
        long millis = (mTime - EPOCH_TICKS) / 10000;
        return new Date(millis - TimeZone.getDefault().getOffset(millis));
    }

    /**
     * The time stamp as text, for example "2024-03-05 09:05:07".
     */
    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime());
    }
}
