/*
 * Common view of a log entry (ID, date, title, description and log time), which lets the log
 * screens show any kind of entry.
 */
package com.welvonex.vimobile.data;

import java.util.Date;

/**
 * An entry of a log shown by the log screens.
 */
public interface LogItem {
    public int getID();
    public Date getDate();
    public String getTitle();
    public String getDescription();
    public String getLogTime();
}
