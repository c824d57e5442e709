package com.norretro.ralvator.util;

import android.app.Application;
import android.content.Context;

import com.rennedor.nativelibs.CmdSocket;

/**
 * The application: holds the app context, the one command link to the Wi-Fi camera and the
 * state the screens share.
 */
public class Apps extends Application {
    /**
     * Set in onCreate. Static helpers that use it, such as SdCardUtils, must not run before the
     * application is created.
     */
    public static Context context;
    public static CmdSocket cmdSocket;
    /** Name of the screen in front ("MainActivity", "MenuActivity"). */
    public static String mActivity;
    /** Round view on. */
    public static boolean mSetCircular = true;
    /** Multi-spectral snap on. */
    public static boolean mSetMSISnap = false;
    /** true for 1280x720, false for 640x480. */
    public static boolean mHighQuality = false;
    public static boolean flag1 = false;
    /** 0 none, 1 USB, 2 Wi-Fi. */
    public static int mStreamType = 0;
    /** Ticks without an answer from the Wi-Fi camera; 0 while it answers. */
    public static int mNoAnswerTicks = 0;
    /** A pending reset of the live view's scale. */
    public static boolean mSetScale = false;
    /** Battery polling wanted. */
    public static boolean getBattery = false;

    private static FileDataManager mFileDataManager;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // One instance for the whole process; all screens share its command thread and key thread.
        cmdSocket = new CmdSocket();
    }

    /**
     * Synchronized so that concurrent first calls get the same instance. context must already be
     * set.
     */
    public static synchronized FileDataManager getFileDataManagerHandler() {
        if (mFileDataManager == null) {
            mFileDataManager = new FileDataManager(context);
        }
        return mFileDataManager;
    }
}
