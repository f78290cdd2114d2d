/*
 * Holds one alarm log entry read-only and presents it as a LogItem. The start time, with doubled
 * spaces collapsed, serves as both title and log time. The description turns the duration in
 * seconds into seconds, minutes or hours.
 */
package com.welvonex.vimobile.data;

import java.text.DecimalFormat;
import java.util.Date;

public class AlarmLogItem implements LogItem {
    private final int mLogID;
    private final int mLogTypeID;
    private final int mFileID;
    private final int mCameraID;
    private final Date mDate;
    private final String mStartTime;
    private final int mStartFrame;
    private final int mFrameCount;
    private final int mDuration;
    private final String mZoneName;
    private final int mTriggered;
    private final int mZoneType;
    private final String mZoneIDs;

    public AlarmLogItem(int logID, int logTypeID, int fileID, int cameraID,
            Date date, String startTime, int startFrame, int frameCount,
            int duration, String zoneName, int triggered, int zoneType,
            String zoneIDs) {
        mLogID = logID;
        mLogTypeID = logTypeID;
        mFileID = fileID;
        mCameraID = cameraID;
        mDate = date;
        // Each non-overlapping pair of spaces becomes one, so "a  b" reads "a b" while three
        // spaces leave two; a null start time throws here.
        mStartTime = startTime.replace("  ", " ");
        mStartFrame = startFrame;
        mFrameCount = frameCount;
        mDuration = duration;
        mZoneName = zoneName;
        mTriggered = triggered;
        mZoneType = zoneType;
        mZoneIDs = zoneIDs;
    }

    public int getLogTypeID() {
        return mLogTypeID;
    }

    public int getFileID() {
        return mFileID;
    }

    public int getCameraID() {
        return mCameraID;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public int getStartFrame() {
        return mStartFrame;
    }

    public int getFrameCount() {
        // Negative stored counts are reported as 0.
        return Math.max(0, mFrameCount);
    }

    public int getDuration() {
        return mDuration;
    }

    public String getZoneName() {
        return mZoneName;
    }

    public int getTriggered() {
        return mTriggered;
    }

    public int getZoneType() {
        return mZoneType;
    }

    public String getZoneIDs() {
        return mZoneIDs;
    }

	@Override
	public int getID() {
		return mLogID;
	}

	@Override
	public Date getDate() {
		return mDate;
	}

	@Override
	public String getTitle() {
		return mStartTime;
	}

	@Override
	public String getDescription() {
		// Under 60 seconds prints the raw count, negatives included. Under an hour prints minutes
		// to one decimal, so 90 gives 1.5 minutes and 100 gives 1.7 minutes. From 3600 on prints
		// hours, so 5400 gives 1.5 hours.
		StringBuilder sb = new StringBuilder();
		int seconds = mDuration;
		double mintes = mDuration / 60.0;
		double houres = mDuration / 3600.0;
		if(seconds < 60) {
            sb.append(mDuration).append(" seconds");
        } else if(mintes < 60) {
            // The ##.0 pattern always shows one decimal, so 120 seconds prints 2.0 minutes.
            DecimalFormat df = new DecimalFormat("##.0");
            sb.append(df.format(mintes)).append(" minutes");
        } else if(houres >= 1){
            DecimalFormat df = new DecimalFormat("##.0");
            sb.append(df.format(houres)).append(" hours");
        }
		return sb.toString();
	}

	@Override
	public String getLogTime() {
		return mStartTime;
	}
}
