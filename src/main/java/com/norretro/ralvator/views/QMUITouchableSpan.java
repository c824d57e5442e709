/*
 * Lets a subclass react to a tap on a span through onSpanClick, while the span paints its own
 * colours. Each time the text is drawn, updateDrawState checks for the pressed flag in the paint's
 * drawable state and picks the pressed or the normal colour pair.
 */
package com.norretro.ralvator.views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable piece of text without underline, in its own text and background colours; the
 * pressed colours show while the text view holding it is pressed.
 */
public abstract class QMUITouchableSpan extends ClickableSpan {
    private final int mNormalTextColor;
    private final int mPressedTextColor;
    private final int mNormalBackgroundColor;
    private final int mPressedBackgroundColor;

    public QMUITouchableSpan(int normalTextColor, int pressedTextColor,
                             int normalBackgroundColor, int pressedBackgroundColor) {
        mNormalTextColor = normalTextColor;
        mPressedTextColor = pressedTextColor;
        mNormalBackgroundColor = normalBackgroundColor;
        mPressedBackgroundColor = pressedBackgroundColor;
    }

    public abstract void onSpanClick(View widget);

    @Override
    public void onClick(View widget) {
        onSpanClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        boolean pressed = false;
        // A null drawableState counts as not pressed, so the normal colours are used.
        if (ds.drawableState != null) {
            for (int state : ds.drawableState) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }
        }
        ds.setColor(pressed ? mPressedTextColor : mNormalTextColor);
        ds.bgColor = pressed ? mPressedBackgroundColor : mNormalBackgroundColor;
        // The underline is switched off on every draw, whatever the text view would otherwise
        // apply.
        ds.setUnderlineText(false);
    }
}
