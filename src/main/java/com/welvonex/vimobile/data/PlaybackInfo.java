/*
 * Immutable record of one recorded file: its place in the server's list, file ID and name, owning
 * server and camera, frame count, start and end times kept as the server's text, recording type, a
 * flag and the file's manipulation status. The constructor stores each argument as given.
 */
package com.welvonex.vimobile.data;

/**
 * A recorded file of a camera, as the server describes it.
 */
public class PlaybackInfo {
    private final int mOrdinal;
    private final int mFileID;
    private final String mFileName;
    private final int mServerID;
    private final int mCameraID;
    private final int mTotalFrames;
    private final String mStartTime;
    private final String mEndTime;
    private final int mRecordingType;
    private final boolean mFlag;
    private final int mFileManipulationStatus;

    public PlaybackInfo(int ordinal, int fileID, String fileName, int serverID, int cameraID, int totalFrames,
            String startTime, String endTime, int recordingType, boolean flag, int fileManipulationStatus) {
        mOrdinal = ordinal;
        mFileID = fileID;
        mFileName = fileName;
        mServerID = serverID;
        mCameraID = cameraID;
        mTotalFrames = totalFrames;
        mStartTime = startTime;
        mEndTime = endTime;
        mRecordingType = recordingType;
        mFlag = flag;
        mFileManipulationStatus = fileManipulationStatus;
    }
}
