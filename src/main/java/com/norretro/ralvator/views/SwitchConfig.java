/*
 * Reads and writes four settings in one private preferences file. The SD-card and turn switches
 * use an instance that holds the preferences object from its constructor. Mute and resolution use
 * static methods that look the file up from the given context each time. Every write uses commit,
 * so it is stored before the call returns.
 */
package com.norretro.ralvator.views;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored switches: SD-card choice, turn direction, sounds on/off and the Wi-Fi camera's chosen
 * size ("w*h").
 */
public class SwitchConfig {
    private static final String SP_NAME = "SwitchConfig";
    private static final String KEY_SDCARD = "SdcardChoose";
    private static final String KEY_TURN = "TurnLeftRight";
    private static final String KEY_MUTE = "Mute";
    private static final String KEY_RESOLUTION = "Resolution";

    private final SharedPreferences mSp;

    public SwitchConfig(Context context) {
        mSp = prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /** true: external SD card. */
    public boolean readSdcardChoose() {
        return mSp.getBoolean(KEY_SDCARD, false);
    }

    public void writeSdcardChoose(boolean external) {
        mSp.edit().putBoolean(KEY_SDCARD, external).commit();
    }

    public boolean readTurnLeftRight() {
        return mSp.getBoolean(KEY_TURN, false);
    }

    public void writeTurnLeftRight(boolean on) {
        mSp.edit().putBoolean(KEY_TURN, on).commit();
    }

    /** true: sounds on (the default). */
    public static boolean readMute(Context context) {
        return prefs(context).getBoolean(KEY_MUTE, true);
    }

    public static void writeMute(boolean soundOn, Context context) {
        // writeMute(true) stores true under the Mute key, which readMute reports as sounds on.
        prefs(context).edit().putBoolean(KEY_MUTE, soundOn).commit();
    }

    public static void writeResolution(Context context, String resolution) {
        // The resolution is stored as one text, such as "640*480", exactly as given.
        prefs(context).edit().putString(KEY_RESOLUTION, resolution).commit();
    }
}
