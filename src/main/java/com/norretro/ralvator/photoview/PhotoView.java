/*
 * Turns a confirmed single tap into fractions of the displayed picture. Every touch goes from
 * onTouchEvent into the gesture detector built in init. When a tap is confirmed, the drawable's
 * bounds are mapped through the image matrix and shifted by the padding to find where the picture
 * sits in the view. A tap inside that rectangle goes to the listener set by setOnPhotoTapListener.
 */
package com.norretro.ralvator.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that reports single taps on its picture, as fractions of the picture's displayed
 * rectangle.
 */
public class PhotoView extends ImageView {
    private PhotoViewAttacher.OnPhotoTapListener mPhotoTapListener;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Drawable d = getDrawable();
                if (mPhotoTapListener == null || d == null) {
                    return false;
                }
                // The drawable's own size is mapped through the image matrix, so scaling and
                // centring are taken into account.
                RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                getImageMatrix().mapRect(rect);
                rect.offset(getPaddingLeft(), getPaddingTop());
                if (!rect.contains(e.getX(), e.getY())) {
                    return false;
                }
                // Example: the picture drawn at left 10 with width 200, tapped at x 60, gives (60
                // - 10) / 200 = 0.25.
                mPhotoTapListener.onPhotoTap(PhotoView.this,
                        (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
