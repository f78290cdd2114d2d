/*
 * An ImageView subclass with no behaviour of its own; its three constructors let it be built in
 * code or inflated from a layout with attributes and a default style.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a camera's thumbnail or preview image.
 */
public class ThumbnailView extends ImageView {
	public ThumbnailView(Context context) {
		super(context);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
