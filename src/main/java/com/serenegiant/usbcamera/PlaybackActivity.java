package com.serenegiant.usbcamera;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current user's photo list, shared by the main screen's photo slots and pager.
 */
public class PlaybackActivity extends Activity {
    /**
     * Process-wide. ArrayList is not synchronised, so use it from one thread.
     */
    public static List<String> photoList = new ArrayList<>();
}
