/*
 * Holds named int codes grouped as recording and stream events, setting results with paired
 * success and failure values, and remote modes. Every value is distinct, so code that branches on
 * them cannot confuse two.
 */
package com.norretro.ralvator.util;

public class HandlerParams {
    public static final int RECORD_START = 0x10;
    public static final int RECORD_STOP = 0x11;
    public static final int SDCARD_FULL = 0x12;
    public static final int UPDATE_RECORDTIME = 0x13;
    public static final int APP_GET_WIFI_STREAM = 0x14;
    public static final int BUTTON_CALLBACK_TAKEPHOTO = 0x15;
    /**
     * Out of numeric order with its neighbours; 0x16 and 0x17 follow below.
     */
    public static final int APP_GET_UVC_STREAM = 0x18;
    public static final int REMOTE_TAKE_PHOTO = 0x16;
    public static final int REMOTE_TAKE_RECORD = 0x17;
    /**
     * Equals 0x100121, far above every other code here.
     */
    public static final int REMOTE_VALUE_PWM = 0x100000 + 0x121;

    /**
     * Each OK and FAIL pair differs by one, with OK the lower value: 0x21/0x22, 0x32/0x33,
     * 0x38/0x39 and 0x40/0x41.
     */
    public static final int SET_FAIL = 0x22;
    public static final int SET_OK = 0x21;
    public static final int SET_FAIL1 = 0x33;
    public static final int SET_OK1 = 0x32;
    public static final int SET_FAIL2 = 0x39;
    public static final int SET_OK2 = 0x38;
    public static final int SET_FAIL3 = 0x41;
    public static final int SET_OK3 = 0x40;
    public static final int SET_GET_SSIDHEAD = 0x25;
    public static final int GET_BATTERY = 0x27;
    public static final int GET_BATTERY_FAIL = 0x28;
    public static final int UPDATE_RESOLUTION = 0x23;//更新分辨率
    public static final int UPDATE_VIDEOFORMAT = 0x24;//更新视频格式
    public static final int UPDATE_FPS = 0x26;
    public static final int STREAM_PASS_ERR = 0x30;
    public static final int STREAM_PASSWD_SET_OK = 0x31;
    //遥控器
    public static final int REMOTE_MODE1 = 0x34;
    public static final int REMOTE_MODE2 = 0x35;
    public static final int REMOTE_MODE3 = 0x36;
    public static final int REMOTE_MODE = 0x37;
}
