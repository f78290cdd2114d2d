/*
 * A ThumbnailView that also holds a ProgressBar reference. Its accessors are synchronized on the
 * instance, so the bar can be set and read from different threads.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CameraPreview extends ThumbnailView {
    private ProgressBar mProgressBar;

	public CameraPreview(Context context) {
		super(context);
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public synchronized ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public synchronized void setProgressBar(ProgressBar progressBar) {
	    mProgressBar = progressBar;
	}
}
