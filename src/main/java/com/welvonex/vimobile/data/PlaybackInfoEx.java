/*
 * A file ID and frame index fixed at construction; check that getFileID is above 0 before using
 * the frame index.
 */
package com.welvonex.vimobile.data;

/**
 * Where a recording starts: its file and the frame in it. A file ID of 0 or less means none.
 */
public class PlaybackInfoEx {
    private final int mFileID;
    private final int mFrameIndex;

    public PlaybackInfoEx(int fileID, int frameIndex) {
        mFileID = fileID;
        mFrameIndex = frameIndex;
    }

    public int getFileID() {
        return mFileID;
    }

    public int getFrameIndex() {
        return mFrameIndex;
    }
}
