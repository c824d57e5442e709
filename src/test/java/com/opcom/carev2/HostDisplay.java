package com.opcom.carev2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part that Robolectric leaves empty: a phone gives each SurfaceView a valid surface
 * to draw on, and tells its callbacks when the surface is made and sized. This shadow hands the view a holder whose canvas draws into a bitmap that a run or
 * a test can look at. Use it with {@code @Config(shadows = HostDisplay.class)}.
 */
@Implements(SurfaceView.class)
public class HostDisplay extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    /**
     * There is one holder per view, so every getHolder call returns the same surface. The frame
     * count therefore covers all drawing on the view.
     */
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last picture posted to the view's surface, or null. */
    public Bitmap picture() {
        return holder.posted;
    }

    /** How many pictures were posted to the view's surface. */
    public int frames() {
        return holder.frames;
    }

    private class Holder implements SurfaceHolder {
        /**
         * The surface always reports valid, so drawing code that checks the surface before locking
         * goes on to draw.
         */
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        private Bitmap drawing;
        /**
         * Volatile because a worker thread posts frames while the test thread reads picture() and
         * frames().
         */
        private volatile Bitmap posted;
        private volatile int frames;

        @Override public Surface getSurface() { return surface; }
        @Override public Canvas lockCanvas() { return lockCanvas(null); }
        @Override public Canvas lockCanvas(Rect dirty) {
            // Width and height are at least 64. A view that is not yet laid out is 0 by 0, and
            // Bitmap.createBitmap rejects a zero size.
            drawing = Bitmap.createBitmap(Math.max(view.getWidth(), 64), Math.max(view.getHeight(), 64),
                    Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }
        @Override public void unlockCanvasAndPost(Canvas canvas) {
            // Only an unlocked canvas becomes the picture, so picture() never returns a bitmap
            // still being drawn.
            posted = drawing;
            frames++;
        }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
        @Override public void addCallback(final Callback callback) {
            // Like a phone, the surface is created and sized once the view has been laid out.
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    // Fires only when the size changes. The first layout at a non-zero size always
                    // counts, since the old size is 0. A relayout at the same size does not create
                    // the surface again.
                    if (r - l != or - ol || b - t != ob - ot) {
                        callback.surfaceCreated(Holder.this);
                        callback.surfaceChanged(Holder.this, PixelFormat.RGBA_8888, r - l, b - t);
                    }
                }
            });
        }
        /**
         * Does nothing, so a callback once added keeps hearing every size change.
         */
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
