// Stand-in for the USB (UVC) camera library's base activity; a plain stand-in written from the
// app's callers, not the library's code.
package com.serenegiant.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * An Activity with a worker thread for camera work (queueEvent), delayed UI posts and a check
 * of the network permission.
 */
public class BaseActivity extends Activity {
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWorkerThread = new HandlerThread("BaseActivity-worker");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        mWorkerThread.quitSafely();
        super.onDestroy();
    }

    /** Runs the task on the UI thread after delayMillis. */
    public final void runOnUiThread(Runnable task, long delayMillis) {
        mUiHandler.postDelayed(task, delayMillis);
    }

    /** Runs the task on the worker thread after delayMillis. */
    protected final void queueEvent(Runnable task, long delayMillis) {
        mWorkerHandler.postDelayed(task, delayMillis);
    }

    /** Whether the app holds the INTERNET permission (a normal permission, granted at install). */
    protected boolean checkPermissionNetwork() {
        return checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }
}
