package com.rennedor.nativelibs;

import android.os.Handler;
import android.util.Log;

import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.HandlerParams;
import com.norretro.ralvator.util.SPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The command link to the Wi-Fi camera. Commands run one after another on a worker thread
 * through NativeLibs; the answers go to the handler set last, as util.HandlerParams codes.
 * The key thread polls the camera's keys while the main screen runs.
 */
public class CmdSocket {
    private static final String TAG = "CmdSocket";
    /** How often the key thread asks the camera for a pressed key. */
    private static final int KEY_POLL_MS = 100;

    /**
     * One thread: commands run one at a time, in the order they were sent. A daemon thread does
     * not keep the JVM alive.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "CmdSocket");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Written from the screens and read on the worker and key threads, so volatile.
     */
    private volatile Handler mHandler;
    private volatile Thread mKeyThread;

    /**
     * One command. cmdType picks it; the other fields are its arguments.
     */
    public class CmdParams {
        public int cmdType;
        public String wifiName;
        public String wifiPass;
        public int width;
        public int height;
        public int video_format;
        public int pwm_value;
        public int pwm_mode;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Queues the command. Its fields are copied now, so the caller may reuse the object.
     */
    public void sendCommand(CmdParams params) {
        final CmdParams p = new CmdParams();
        p.cmdType = params.cmdType;
        p.wifiName = params.wifiName;
        p.wifiPass = params.wifiPass;
        p.width = params.width;
        p.height = params.height;
        p.video_format = params.video_format;
        p.pwm_value = params.pwm_value;
        p.pwm_mode = params.pwm_mode;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                doCommand(p);
            }
        });
    }

    private void doCommand(CmdParams p) {
        // Codes 1 to 4 and 8 answer with SET_OK or SET_FAIL; the others are handled as marked
        // below.
        switch (p.cmdType) {
            case 1:
                replySet(NativeLibs.nativeCmdSetWifiName(p.wifiName));
                break;
            case 2:
                replySet(NativeLibs.nativeCmdSetWifiPassword(p.wifiPass));
                break;
            case 3:
                replySet(NativeLibs.nativeCmdClearPassword());
                break;
            case 4:
                replySet(NativeLibs.nativeCmdReboot());
                break;
            case 8:
                replySet(NativeLibs.nativeCmdSetResolution(p.width, p.height));
                break;
            case 9: {
                // Sizes come as "w*h"; an unreachable camera gives an empty list and format 0.
                ArrayList<String> sizes = new ArrayList<String>();
                String[] list = NativeLibs.nativeCmdGetResolutions();
                if (list != null) {
                    Collections.addAll(sizes, list);
                }
                // The list goes in obj with arg1 0; it may be empty.
                send(HandlerParams.UPDATE_RESOLUTION, 0, sizes);
                send(HandlerParams.UPDATE_VIDEOFORMAT, NativeLibs.nativeCmdGetVideoFormat(), null);
                break;
            }
            case 4098: {
                // Low byte: battery percent; bit 8: charging.
                int status = NativeLibs.nativeCmdGetBattery();
                // A negative status means the query failed.
                if (status < 0) {
                    send(HandlerParams.GET_BATTERY_FAIL, 0, null);
                } else {
                    // arg1 gets everything above the low byte, obj the low byte. Status 0x150
                    // gives arg1 1 and obj 80.
                    send(HandlerParams.GET_BATTERY, status >> 8, status & 0xFF);
                }
                break;
            }
            case 4114:
            case 4115:
            case 4116:
                // 4114 white, 4115 red, 4116 blue; the answer is the camera's white value.
                if (NativeLibs.nativeCmdSetPWM(p.cmdType - 4114, p.pwm_value) > 0) {
                    send(HandlerParams.REMOTE_VALUE_PWM, 0, NativeLibs.nativeCmdGetPWM(NativeLibs.PWM_WHITE));
                }
                break;
            case 4117:
                // The result is not used and no message is sent; the same holds for 4118.
                NativeLibs.nativeCmdSetPWMMode(p.pwm_mode);
                break;
            case 4118:
                NativeLibs.nativeCmdLongPress();
                break;
            case 4119: {
                String info = NativeLibs.nativeCmdGetDeviceInfo();
                if (info != null) {
                    try {
                        // The version is stored before the message goes out. Bad JSON or a missing
                        // "version" is only logged, and the message is still sent.
                        SPreferences.setFWVersion(Apps.context, new JSONObject(info).getString("version"));
                    } catch (JSONException e) {
                        Log.e(TAG, "device info: " + info, e);
                    }
                    send(HandlerParams.REMOTE_MODE, 0, info);
                }
                break;
            }
            case 4120:
            case 4121: {
                // One step of the multi-spectral snap: 4120 starts at mode 1, 4121 sets pwm_mode.
                int mode = p.cmdType == 4120 ? 1 : p.pwm_mode;
                if (NativeLibs.nativeCmdSetPWMMode(mode) > 0) {
                    // arg1 carries the mode that was set. A failed set sends nothing.
                    send(HandlerParams.SET_OK2, mode, null);
                }
                break;
            }
            default:
                // No message is sent for an unknown code.
                Log.e(TAG, "unknown command " + p.cmdType);
                break;
        }
    }

    private void replySet(int ret) {
        // Only a positive result counts as success; 0 and negative values fail.
        send(ret > 0 ? HandlerParams.SET_OK : HandlerParams.SET_FAIL, 0, null);
    }

    /** No screen has asked for answers yet: the answer is dropped. */
    private void send(int what, int arg1, Object obj) {
        // Read once, so a setHandler from another thread between the check and the send cannot
        // null it.
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        // arg2 is always 0.
        handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
    }

    /**
     * Starts polling the camera's keys: shutter -> REMOTE_TAKE_PHOTO, record ->
     * REMOTE_TAKE_RECORD, light-mode key -> SET_OK1 with the camera's current mode in arg1.
     */
    public void startRunKeyThread() {
        // While a key thread is set, a second call starts nothing.
        if (mKeyThread != null) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs only while this thread is the one recorded. After
                // stopRunKeyThread, or a newer start, it ends at its next check.
                while (mKeyThread == Thread.currentThread()) {
                    int key = NativeLibs.nativeCmdGetKey();
                    if (key == NativeLibs.KEY_SHUTTER) {
                        send(HandlerParams.REMOTE_TAKE_PHOTO, 0, null);
                    } else if (key == NativeLibs.KEY_RECORD) {
                        send(HandlerParams.REMOTE_TAKE_RECORD, 0, null);
                    } else if (key == NativeLibs.KEY_MODE) {
                        // After a key the loop polls again at once; it sleeps only when no key is
                        // pressed.
                        send(HandlerParams.SET_OK1, NativeLibs.nativeCmdGetPWMMode(), null);
                    } else {
                        try {
                            Thread.sleep(KEY_POLL_MS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }, "CmdSocketKeys");
        thread.setDaemon(true);
        mKeyThread = thread;
        thread.start();
    }

    public void stopRunKeyThread() {
        // The thread is not interrupted. It ends after its current native call or pause of up to
        // KEY_POLL_MS.
        mKeyThread = null;
    }
}
