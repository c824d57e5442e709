/*
 * Draws and toggles a two-state switch. A finished touch goes through performClick, which flips
 * mState, redraws and tells the listener before the usual click handling runs. setSwitchState
 * changes the state and redraws but never calls the listener, so code can set the switch without a
 * change being reported back. onDraw derives every shape from the current size.
 */
package com.norretro.ralvator.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch: a rounded track with a round knob, on at the right. A tap flips it and tells
 * the listener; setSwitchState only sets it.
 */
public class SwitchButton extends View {

    public interface OnChangeListener {
        void onChange(SwitchButton sb, boolean state);
    }

    private static final int COLOR_ON = Color.rgb(0x4C, 0xAF, 0x50);
    private static final int COLOR_OFF = Color.rgb(0xBD, 0xBD, 0xBD);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private boolean mState;
    private OnChangeListener mListener;

    public SwitchButton(Context context) {
        super(context);
        setClickable(true);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setSwitchState(boolean state) {
        mState = state;
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 50 by 28 dp unless the parent fixes the size; at density 2 that is 100 by 56
        // pixels.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // A corner radius of half the height turns both track ends into semicircles.
        float r = h / 2;
        mRect.set(0, 0, w, h);
        mPaint.setColor(mState ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        // The knob centre sits one radius in from the left or right end, with 0.8 of that radius:
        // for a height of 56, r is 28 and the knob radius is 22.4.
        canvas.drawCircle(mState ? w - r : r, r, r * 0.8f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taking the down event is what lets the matching up event reach this method.
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The state flips before the listener runs, so onChange receives the new value.
        mState = !mState;
        invalidate();
        if (mListener != null) {
            mListener.onChange(this, mState);
        }
        return super.performClick();
    }
}
