/*
 * Makes getHolder on every SurfaceView return this shadow's Holder, whose Canvas-producing
 * methods, its own and its Surface's, all wrap the single target bitmap. Unlocking posts nothing,
 * so pixels can be read as soon as drawing returns.
 */
package com.welvonex.vimobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test-only SurfaceView shadow: what the video threads draw, through the holder (live) or its
 * surface (playback), lands in one 320x240 bitmap. Callbacks fire only when a test calls them.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {
    /**
     * One holder per shadowed view, exposed so a test can read its bitmap and invoke the
     * registered callbacks itself.
     */
    public final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class Holder implements SurfaceHolder {
        public final Bitmap target = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        /**
         * A copy-on-write set drops duplicate callbacks and lets a test iterate it while other
         * threads add or remove entries.
         */
        public final Set<Callback> callbacks = new CopyOnWriteArraySet<Callback>();
        public final Surface surface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                // The dirty rectangle is ignored; the whole bitmap can be drawn on at every lock.
                return new Canvas(target);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };

        public void addCallback(Callback c) { callbacks.add(c); }
        public void removeCallback(Callback c) { callbacks.remove(c); }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        public Canvas lockCanvas() { return new Canvas(target); }
        public Canvas lockCanvas(Rect dirty) { return new Canvas(target); }
        public void unlockCanvasAndPost(Canvas canvas) { }
        /**
         * Reports the same 320x240 size as target.
         */
        public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 240); }
        public Surface getSurface() { return surface; }
    }
}
