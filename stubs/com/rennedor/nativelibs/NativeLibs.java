// Stand-in for the Wi-Fi camera's native library and the camera behind it (a device); not the
// vendor's code. The camera's state lives in memory here; its frames are solid-colour JPEGs.
// Frame pacing and the reboot pause run on real time (System.currentTimeMillis).
package com.rennedor.nativelibs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

public class NativeLibs {
    private static final String TAG = "NativeLibs";

    /** The camera's keys, for pressKey and nativeCmdGetKey (0: none pressed). */
    public static final int KEY_SHUTTER = 1;
    public static final int KEY_RECORD = 2;
    public static final int KEY_MODE = 3;
    /** Light channels for nativeCmdSetPWM / nativeCmdGetPWM. */
    public static final int PWM_WHITE = 0;
    public static final int PWM_RED = 1;
    public static final int PWM_BLUE = 2;
    /** Stream format codes: 1 MJPEG (what this camera sends), 4 YUYV. */
    public static final int FORMAT_MJPEG = 1;
    private static final int REBOOT_MS = 3000;

    // The camera.
    static boolean reachable = true;
    static long upAt;
    static int width = 640;
    static int height = 480;
    static int frameRate = 15;
    static int videoFormat = FORMAT_MJPEG;
    static String wifiName = "OPCOM-CAM";
    static String wifiPass = "12345678";
    static final String[] sizes = {"640*480", "1280*720"};
    static int battery = 80;
    static boolean charging = false;
    static final int[] pwm = {60, 0, 0};
    static int pwmMode = 1;
    static String model = "OPCOM-CAM";
    static String fwVersion = "1.3.051224";
    static MLRTCTime clock;
    static final ArrayDeque<Integer> keys = new ArrayDeque<Integer>();
    static long lastFrameMs;
    static int frameCount;
    private static FileOutputStream mp4Out;

    // This library instance: the stream it reads and the frames queued for recording.
    private volatile boolean previewing;
    private final ArrayDeque<Bitmap> bmpQueue = new ArrayDeque<Bitmap>();

    // ---- hooks for the camera's physical side ----

    public static synchronized void pressKey(int key) {
        keys.add(key);
    }

    /** Takes the camera out of reach (false) or back (true). */
    public static synchronized void setReachable(boolean on) {
        reachable = on;
    }

    public static synchronized void setBattery(int level, boolean isCharging) {
        battery = level;
        charging = isCharging;
    }

    /** What the camera's own settings show (its name, password and clock), for a test to read. */
    public static synchronized String wifiName() {
        return wifiName;
    }

    public static synchronized String wifiPassword() {
        return wifiPass;
    }

    public static synchronized MLRTCTime clock() {
        return clock;
    }

    /** In reach and not rebooting. */
    private static boolean isUp() {
        return reachable && System.currentTimeMillis() >= upAt;
    }

    // ---- stream ----

    public void startPreview() {
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void destoryCamera() {
        previewing = false;
        synchronized (bmpQueue) {
            bmpQueue.clear();
        }
    }

    /** Fills size and format; returns the format, 0 while the camera does not answer. */
    public int getVideoFormat(StreamSelf.VideoParams params) {
        synchronized (NativeLibs.class) {
            if (!previewing || !isUp()) {
                return 0;
            }
            params.video_width = width;
            params.video_height = height;
            params.video_format = videoFormat;
            return videoFormat;
        }
    }

    /** Colour of the next frame once 1000/fps ms have passed since the last one, else 0. */
    private static synchronized int nextFrameColor() {
        long now = System.currentTimeMillis();
        if (!isUp() || now - lastFrameMs < 1000 / frameRate) {
            return 0;
        }
        lastFrameMs = now;
        frameCount++;
        return 0xFF000000 | ((frameCount * 40) & 0xFF) << 16 | ((frameCount * 90) & 0xFF) << 8
                | ((frameCount * 150) & 0xFF);
    }

    /** The next frame as a JPEG of the current size; null between frames or out of reach. */
    public byte[] getOneFrameBuffer() {
        if (!previewing) {
            return null;
        }
        int color = nextFrameColor();
        if (color == 0) {
            return null;
        }
        int w;
        int h;
        synchronized (NativeLibs.class) {
            w = width;
            h = height;
        }
        return jpeg(w, h, color);
    }

    private static byte[] jpeg(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bmp.recycle();
        return out.toByteArray();
    }

    /** The motion sensor word: the camera held upright and still (Z = 1 g, X = Y = 0). */
    public long getAccelerometer() {
        return 0x100;
    }

    public int getVideoFrameRate() {
        return frameRate;
    }

    /** Draws the next raw frame into bmp; returns its byte count, 0 when there is none. */
    public int drawYUV2ARGB(Bitmap bmp) {
        if (!previewing) {
            return 0;
        }
        int color = nextFrameColor();
        if (color == 0) {
            return 0;
        }
        bmp.eraseColor(color);
        return bmp.getWidth() * bmp.getHeight() * 2;
    }

    /** The picture shown when the stream password is refused. */
    public static byte[] nativeGetPassErrorBuf() {
        return jpeg(320, 240, 0xFFFF0000);
    }

    // ---- recording ----

    public void pushBmpDataQueue(Bitmap bmp) {
        synchronized (bmpQueue) {
            bmpQueue.add(bmp);
        }
    }

    /**
     * The oldest queued bitmap scaled to w x h as YUV420 semi-planar: Y plane, then chroma pairs,
     * V first for ImageFormat.NV21, else U first (NV12, MediaCodec's YUV420SemiPlanar).
     * null when none is queued.
     */
    public byte[] convertBMP2YUV(int format, int w, int h) {
        Bitmap src;
        synchronized (bmpQueue) {
            src = bmpQueue.poll();
        }
        if (src == null) {
            return null;
        }
        Bitmap bmp = src.getWidth() == w && src.getHeight() == h ? src : Bitmap.createScaledBitmap(src, w, h, true);
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        boolean vFirst = format == ImageFormat.NV21;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = argb[j * w + i];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                yuv[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int k = w * h + (j / 2) * w + i;
                    yuv[k] = vFirst ? v : u;
                    yuv[k + 1] = vFirst ? u : v;
                }
            }
        }
        return yuv;
    }

    /** Opens path for the encoded video stream; 1 when it is open. */
    public static synchronized int nativeStartMP4Record(String path, int fps, int audio) {
        try {
            mp4Out = new FileOutputStream(path);
            return 1;
        } catch (IOException e) {
            Log.e(TAG, "record " + path, e);
            return 0;
        }
    }

    public static synchronized void nativeAddMP4VideoData(byte[] data, int len) {
        if (mp4Out == null) {
            return;
        }
        try {
            mp4Out.write(data, 0, len);
        } catch (IOException e) {
            Log.e(TAG, "record write", e);
        }
    }

    public static synchronized void nativeStopMP4Record() {
        if (mp4Out == null) {
            return;
        }
        try {
            mp4Out.close();
        } catch (IOException e) {
            Log.e(TAG, "record close", e);
        }
        mp4Out = null;
    }

    // ---- commands to the camera: 1 done, 0 (or -1 / null where noted) no answer ----

    public static synchronized int nativeCmdSetWifiName(String name) {
        if (!isUp()) {
            return 0;
        }
        wifiName = name;
        return 1;
    }

    public static synchronized int nativeCmdSetWifiPassword(String pass) {
        if (!isUp()) {
            return 0;
        }
        wifiPass = pass;
        return 1;
    }

    public static synchronized int nativeCmdClearPassword() {
        if (!isUp()) {
            return 0;
        }
        wifiPass = "";
        return 1;
    }

    /** The camera restarts and is out of reach for REBOOT_MS. */
    public static synchronized int nativeCmdReboot() {
        if (!isUp()) {
            return 0;
        }
        upAt = System.currentTimeMillis() + REBOOT_MS;
        return 1;
    }

    /** One of the supported sizes only. */
    public static synchronized int nativeCmdSetResolution(int w, int h) {
        if (!isUp() || !Arrays.asList(sizes).contains(w + "*" + h)) {
            return 0;
        }
        width = w;
        height = h;
        return 1;
    }

    /** Supported sizes as "w*h"; null with no answer. */
    public static synchronized String[] nativeCmdGetResolutions() {
        return isUp() ? sizes.clone() : null;
    }

    /** 0 with no answer. */
    public static synchronized int nativeCmdGetVideoFormat() {
        return isUp() ? videoFormat : 0;
    }

    /** Battery percent in the low byte, bit 8 set while charging; -1 with no answer. */
    public static synchronized int nativeCmdGetBattery() {
        if (!isUp()) {
            return -1;
        }
        return battery | (charging ? 0x100 : 0);
    }

    /** Sets one light (PWM_WHITE, PWM_RED, PWM_BLUE) to value, held within 0 to 100. */
    public static synchronized int nativeCmdSetPWM(int channel, int value) {
        if (!isUp()) {
            return 0;
        }
        pwm[channel] = Math.max(0, Math.min(100, value));
        return 1;
    }

    /** -1 with no answer. */
    public static synchronized int nativeCmdGetPWM(int channel) {
        return isUp() ? pwm[channel] : -1;
    }

    public static synchronized int nativeCmdSetPWMMode(int mode) {
        if (!isUp()) {
            return 0;
        }
        pwmMode = mode;
        return 1;
    }

    /** 0 with no answer. */
    public static synchronized int nativeCmdGetPWMMode() {
        return isUp() ? pwmMode : 0;
    }

    /** A long press on the live view, passed to the camera. */
    public static synchronized int nativeCmdLongPress() {
        return isUp() ? 1 : 0;
    }

    /** JSON with "model" and "version" (firmware); null with no answer. */
    public static synchronized String nativeCmdGetDeviceInfo() {
        if (!isUp()) {
            return null;
        }
        return "{\"model\":\"" + model + "\",\"version\":\"" + fwVersion + "\"}";
    }

    public static synchronized int nativeCmdSetDeviceRTCTime(MLRTCTime time) {
        if (!isUp()) {
            return 0;
        }
        clock = time;
        return 1;
    }

    /** The oldest key pressed and not yet read (KEY_*), 0 for none or no answer. */
    public static synchronized int nativeCmdGetKey() {
        if (!isUp() || keys.isEmpty()) {
            return 0;
        }
        return keys.poll();
    }
}
