/*
 * Behaves as a plain ViewPager; the two constructors let it be created in code or inflated from a
 * layout with attributes.
 */
package com.norretro.ralvator.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the multi-spectral photo view.
 */
public class VerticalViewPagerFixed extends ViewPager {

    public VerticalViewPagerFixed(Context context) {
        super(context);
    }

    public VerticalViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
