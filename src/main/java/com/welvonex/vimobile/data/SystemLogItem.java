/*
 * Wraps one system log line with its ID and date, and maps it onto LogItem for the log screens.
 */
package com.welvonex.vimobile.data;

import java.util.Date;

/**
 * Immutable system log entry. The title is the message and the description the log time.
 */
public class SystemLogItem implements LogItem {
    private final int mID;
    private final Date mDate;
    private final String mMessage;
    private final String mLogTime;

    public SystemLogItem(int id, Date date, String message, String logTime) {
        mID = id;
        mDate = date;
        mMessage = message;
        mLogTime = logTime;
    }

    @Override
    public int getID() {
        return mID;
    }

    @Override
    public Date getDate() {
        return mDate;
    }

    @Override
    public String getTitle() {
        return mMessage;
    }

    @Override
    public String getDescription() {
        // Returns the same text as getLogTime, so a row showing title and description shows the
        // message above its time.
        return mLogTime;
    }

    @Override
    public String getLogTime() {
        return mLogTime;
    }
}
