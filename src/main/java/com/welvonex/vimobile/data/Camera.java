/*
 * Describes one camera: its server, description, frame size, PTZ capability, and whether live
 * view, playback and PTZ control are permitted, all fixed at construction. Only the attached video
 * info can change, and its getter and setter share the object's lock.
 */
package com.welvonex.vimobile.data;

public class Camera extends EnterpriseObject {
    private final boolean mIsActive;

    private final int mServerID;

    private final String mDesc;

    private final int mFrameW;

    private final int mFrameH;

    private final boolean mIsPtz;

    private final boolean mIsLivePermitted;

    private final boolean mIsPlaybackPermitted;

    private final boolean mIsPtzPermitted;

    /**
     * Null until setVideoInfo is called; the synchronized accessors make a value set on one thread
     * visible to readers on another.
     */
    private VideoInfo mVideoInfo;

    public Camera(int id, String name, int serverID, String desc,
            boolean isPtz, boolean isLivePermitted, boolean isPlaybackPermitted,
            boolean isPtzPermitted, boolean isActive, int frameW, int frameH) {
        super(id, name);
        mServerID = serverID;
        mIsPtz = isPtz;
        mIsActive = isActive;
        mDesc = desc;
        mIsLivePermitted = isLivePermitted;
        mIsPlaybackPermitted = isPlaybackPermitted;
        mIsPtzPermitted = isPtzPermitted;
        mFrameW = frameW;
        mFrameH = frameH;
    }

    public int getServerID() {
        return mServerID;
    }

    public String getDescription() {
        return mDesc;
    }

    public synchronized VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    public synchronized void setVideoInfo(VideoInfo videoInfo) {
        mVideoInfo = videoInfo;
    }

    /**
     * String conversion yields the camera name, so any display built from toString shows the name.
     */
    @Override
    public String toString() {
        return super.getName();
    }

    public boolean isLivePermitted() {
    	return mIsLivePermitted;
    }

    public boolean isPlaybackPermitted() {
    	return mIsPlaybackPermitted;
    }

    public boolean isPtz() {
    	return mIsPtz;
    }

    public boolean isPtzPermitted() {
    	return mIsPtzPermitted;
    }

    public int getFrameWidth() {
    	return mFrameW;
    }

    public int getFrameHeight() {
    	return mFrameH;
    }

}
