/*
 * Gives an image view a darker copy of its own bitmap while it is pressed. Each constructor lets
 * the superclass apply any XML attributes first, then swaps the current drawable for a
 * StateListDrawable built from it. The darker copy comes from redrawing the bitmap through a
 * color-matrix filter that lowers the red, green and blue channels by a fixed amount.
 */
package com.norretro.ralvator.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BrightImageView extends ImageView {
    /**
     * Kept only so the darkened BitmapDrawable can be given the view's Resources.
     */
    private Context context;

    public BrightImageView(Context context) {
        super(context);
        this.context = context;
        // With this constructor no source image has been set yet, so getDrawable() is null and the
        // selector is built empty.
        initPressedSelector();
    }

    public BrightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPressedSelector();
    }

    public BrightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPressedSelector();
    }


    /**
     * Must run after super() has set the source drawable, because newSelector() reads it through
     * getDrawable().
     */
    private void initPressedSelector(){

        setImageDrawable(newSelector());
    }


    private Drawable changeBrightnessBitmap(Bitmap bm){
        // Each of R, G and B drops by 67 with alpha unchanged; for example a pixel (200, 120, 40)
        // becomes (133, 53, 0), since results clamp to the 0–255 range.
        int bright = -67;
        int width = bm.getWidth();
        int height = bm.getHeight();
        Bitmap desBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                1, 0, 0, 0, bright,
                0, 1, 0, 0, bright,
                0, 0, 1, 0, bright,
                0, 0, 0, 1, 0 });

        ///RGB R:红色,G:绿色,B:蓝色,A:透明度 aA + bR + cG + dB + e;
///1*R + 0*G + 0*B + 0*A + bright;
///0*R + 1*G + 0*B + 0*A + bright;
///0*R + 0*G + 1*B + 0*A + bright;
///0*R + 0*G + 0*B + 1*A + 0;
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        Canvas canvas = new Canvas(desBitmap);
        // Drawing at the origin onto a bitmap of the same size copies every pixel through the
        // filter.
        canvas.drawBitmap(bm, 0f,0f, paint);
        return new BitmapDrawable(context.getResources(), desBitmap);
    }

    private StateListDrawable newSelector(){
        StateListDrawable bg = new StateListDrawable();

        Drawable original = getDrawable();
        if(original != null) {
            // The cast requires the source to be a BitmapDrawable; any other drawable type throws
            // ClassCastException here.
            Drawable change = changeBrightnessBitmap(((BitmapDrawable) original).getBitmap());
            // The pressed entry comes first because a StateListDrawable uses the first entry whose
            // states all match, so an enabled-only entry listed earlier would always win.
            bg.addState(new int[] { android.R.attr.state_pressed,
                    android.R.attr.state_enabled },change);
            bg.addState(new int[] { android.R.attr.state_enabled },original);
            // The empty state set matches any state, so disabled views still show the original
            // image.
            bg.addState(new int[] {  }, original);
        }

        return bg;
    }
}
