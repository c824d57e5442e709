/*
 * Gives a view a rounded-rectangle outline with the configured corner radius, sized from the
 * view's global visible rectangle. The rectangle starts at half the difference between the view's
 * width and height.
 */
package com.serenegiant.usbcamera;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

public class TextureVideoViewOutlineProvider extends ViewOutlineProvider {
    private float mRadius;
    private boolean isVertical;

    public TextureVideoViewOutlineProvider(float radius, boolean vertical) {
        mRadius = radius;
        isVertical = vertical;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        Rect selfRect;
        if(!isVertical) {
            // With width 400 and height 300, leftMargin is 50. For a visible width of 400, the
            // non-vertical case spans 50 to 450, and the vertical case spans 50 to 350.
            int leftMargin = (view.getWidth() - view.getHeight()) / 2;
            selfRect = new Rect(leftMargin, 0, rect.right - rect.left + leftMargin, rect.bottom - rect.top - 0);
        }else{
            int leftMargin = (view.getWidth() - view.getHeight()) / 2;
            selfRect = new Rect(leftMargin, 0, rect.right - rect.left - leftMargin, rect.bottom - rect.top - 0);
        }
        outline.setRoundRect(selfRect, mRadius);
    }
}
