/*
 * Zooms and pans a RelativeLayout's whole content by touch. onTouchEvent passes each event to a
 * pinch detector and a scroll detector. The pinch listener sets a shared scale factor and pivot,
 * which dispatchDraw later applies to the layout's own scale and pivot. The scroll listener keeps
 * a pan offset bounded by half the view size and moves the content with scrollBy.
 */
package com.welvonex.vimobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

public class ZoomableRelativeLayout extends RelativeLayout {

    private float mScaleFactor = 1.f;

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Pan offset with its fractions kept; its whole part is the total that has been passed to
     * scrollBy.
     */
    private float mPosX;
    private float mPosY;

    /**
     * These four values are captured once, on the first scroll, and reused for every later bound
     * check.
     */
    private int mViewLeft;

    private int mViewTop;

    private int mViewWidth;

    private int mViewHeight;

    private RectF mContentRect;

    private RectF mCurrentViewport;

    private float mLastTouchX;

    private float mLastTouchY;

    private float mPivotX;

    private float mPivotY;

    private static final int INVALID_POINTER_ID = 0;

    public ZoomableRelativeLayout(Context context) {
        super(context);
        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = mScaleGestureDetector.onTouchEvent(event);
        retVal = mGestureDetector.onTouchEvent(event) || retVal;
        // The gesture detector runs even when the pinch detector consumed the event, since its
        // call is on the left of ||. The base class handles the event only if neither detector
        // did.
        return retVal || super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        super.dispatchDraw(canvas);

        // Zoom is applied through this view's own pivot and scale properties rather than the
        // canvas matrix, so the view system scales the layout together with its children.
        setPivotX(mPivotX);
        setPivotY(mPivotY);
        setScaleX(mScaleFactor);
        setScaleY(mScaleFactor);

        canvas.restore();
    }

    private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Steps multiply, then clamp: 4.5 × 1.2 = 5.4 becomes 5.0, and pinching below 1 stops
            // at 1.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));
            mPivotX = detector.getFocusX();
            mPivotY = detector.getFocusY();

            invalidate();
            return true;
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            if (mContentRect == null) {
                int[] location = new int[2];
                ZoomableRelativeLayout.this.getLocationOnScreen(location);
                mViewLeft = location[0];
                mViewTop = location[1];

                mViewWidth = getMeasuredWidth();
                mViewHeight = getMeasuredHeight();

                mContentRect = new RectF(mViewLeft, mViewTop, mViewWidth, mViewHeight);
                mCurrentViewport = new RectF(mViewLeft, mViewTop, mViewWidth, mViewHeight);
            }

            // Keep the scroll offset within half the view size in each direction
            {
                float startX = mPosX, startY = mPosY;
                // A step past the bound is dropped whole. With width 1000 the bound is 500, so at
                // mPosX 490 a step of 20 leaves mPosX at 490.
                if (Math.abs(mPosX + distanceX) > Math.abs(mViewWidth / 2)) {
                    distanceX = 0;
                } else {
                    mPosX += distanceX;
                }

                if (Math.abs(mPosY + distanceY) > Math.abs(mViewHeight / 2)) {
                    distanceY = 0;
                } else {
                    mPosY += distanceY;
                }

                // mPosX and mPosY keep the fraction, and the content scrolls by the whole pixels
                // they cross, so steps below a pixel add up and the scroll stays at their whole part.
                scrollBy((int) mPosX - (int) startX, (int) mPosY - (int) startY);

            }

            return true;
        }
    };

    /**
     * Sets zoom and pivot exactly as given, without onScale's [1, 5] clamp, then redraws.
     */
    public void scale(float s, float x, float y) {
        mScaleFactor = s;
        mPivotX = x;
        mPivotY = y;
        invalidate();
    }

}
