// Stand-in for the USB (UVC) camera library's camera handler and the camera behind it (a device);
// a plain stand-in written from the app's callers, not the library's code.
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens the simulated camera on a control block at the handler's size and works it: preview of
 * plain solid frames into the given Surface, stills as JPEG files and recordings as small .mp4
 * files, both in {@code dir/Photo/} named by time. The frame colour follows the camera's zoom
 * register (the light mode). Callbacks run on the main looper.
 */
public abstract class AbstractUVCCameraHandler {
    public interface CameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);
    }

    private static final int EV_OPEN = 0, EV_CLOSE = 1, EV_START_PREVIEW = 2, EV_STOP_PREVIEW = 3,
            EV_START_RECORDING = 4, EV_STOP_RECORDING = 5;
    private static final int FRAME_RATE = 30;
    /** Light colours by zoom register value 1, 2, 3; others show grey. */
    private static final int[] COLORS = {0xFF808080, 0xFFE8E8E0, 0xFFC03030, 0xFF3040C0};

    private final Activity mParent;
    private final int mWidth;
    private final int mHeight;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<CameraCallback> mCallbacks = new CopyOnWriteArrayList<CameraCallback>();
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private volatile UVCCamera mCamera;
    private volatile Thread mPreviewThread;
    private FileOutputStream mRecordStream;

    protected AbstractUVCCameraHandler(Activity parent, int width, int height) {
        mParent = parent;
        mWidth = width;
        mHeight = height;
    }

    public void addCallback(CameraCallback callback) {
        mCallbacks.add(callback);
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
        mCamera = new UVCCamera();
        notifyCallbacks(EV_OPEN, null);
    }

    /** Stops recording and preview, closes the camera and its control block. */
    public synchronized void close() {
        if (mCamera == null) return;
        stopRecording();
        stopPreview();
        mCamera = null;
        notifyCallbacks(EV_CLOSE, null);
        USBMonitor.UsbControlBlock block = mCtrlBlock;
        mCtrlBlock = null;
        block.close();
    }

    public void release() {
        close();
        mCallbacks.clear();
    }

    public boolean isOpened() {
        return mCamera != null;
    }

    public synchronized boolean isRecording() {
        return mRecordStream != null;
    }

    public UVCCamera getUVCCamera() {
        return mCamera;
    }

    /** The camera's formats, e.g. {"formats":[{"index":1,"type":6,"default":1,"size":["640x480",...]}]}; null while closed. */
    public String getSupportSize() {
        if (mCamera == null) return null;
        StringBuilder sb = new StringBuilder("{\"formats\":[{\"index\":1,\"type\":6,\"default\":1,\"size\":[");
        for (int i = 0; i < UVCCamera.SIZES.length; i++) {
            sb.append(i == 0 ? "\"" : ",\"").append(UVCCamera.SIZES[i]).append('"');
        }
        return sb.append("]}]}").toString();
    }

    /** Draws a solid frame into the surface (an android.view.Surface) at the frame rate. */
    public synchronized void startPreview(final Object surface) {
        if (mCamera == null || mPreviewThread != null) return;
        // Only solid colour frames are drawn here; the library's handler shows the camera's
        // decoded frames in the surface.
        mPreviewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Surface target = (Surface) surface;
                try {
                    while (mPreviewThread == Thread.currentThread()) {
                        Canvas canvas = target.lockCanvas(null);
                        canvas.drawColor(frameColor());
                        target.unlockCanvasAndPost(canvas);
                        Thread.sleep(1000 / FRAME_RATE);
                    }
                } catch (InterruptedException e) {
                    // preview stopped
                } catch (RuntimeException e) {
                    // the surface cannot be drawn (released, or its view destroyed): the preview ends
                }
            }
        }, "UVCPreview");
        mPreviewThread.start();
        notifyCallbacks(EV_START_PREVIEW, null);
    }

    private void stopPreview() {
        Thread thread = mPreviewThread;
        if (thread == null) return;
        mPreviewThread = null;
        thread.interrupt();
        notifyCallbacks(EV_STOP_PREVIEW, null);
    }

    /** A still at the preview size into the app's DCIM folder. */
    public void captureStill() {
        captureStill(0, 0, mParent.getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath());
    }

    /** A still of width x height (the preview size when either is 0) into dir/Photo/. */
    public synchronized void captureStill(int width, int height, String dir) {
        if (mCamera == null) return;
        // The still is a solid colour bitmap, not a frame taken from the camera as the library's
        // handler saves.
        Bitmap frame = Bitmap.createBitmap(width > 0 ? width : mWidth, height > 0 ? height : mHeight, Bitmap.Config.ARGB_8888);
        frame.eraseColor(frameColor());
        try {
            FileOutputStream out = new FileOutputStream(newFile(dir, "yyyyMMddHHmmssSSS", ".jpg"));
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            notifyCallbacks(-1, e);
        }
        frame.recycle();
    }

    /** Starts a recording into dir/Photo/&lt;time&gt;.mp4. */
    public synchronized void startRecording(String dir) {
        if (mCamera == null || mRecordStream != null) return;
        try {
            // The file gets only an ftyp box and, on stop, an empty mdat box; the library's
            // handler encodes the camera's video into a playable mp4.
            mRecordStream = new FileOutputStream(newFile(dir, "yyyyMMddHHmmss", ".mp4"));
            // ftyp box: size 24, brand isom, version 0x200, compatible isom, mp41
            mRecordStream.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            notifyCallbacks(EV_START_RECORDING, null);
        } catch (IOException e) {
            mRecordStream = null;
            notifyCallbacks(-1, e);
        }
    }

    /** Ends the recording with an empty mdat box. */
    public synchronized void stopRecording() {
        if (mRecordStream == null) return;
        try {
            mRecordStream.write(new byte[]{0, 0, 0, 8, 'm', 'd', 'a', 't'});
            mRecordStream.close();
        } catch (IOException e) {
            notifyCallbacks(-1, e);
        }
        mRecordStream = null;
        notifyCallbacks(EV_STOP_RECORDING, null);
    }

    public boolean checkSupportFlag(long flag) {
        long supported = UVCCamera.CTRL_FOCUS_ABS | UVCCamera.CTRL_ZOOM_ABS;
        return mCamera != null && (flag & supported) == flag;
    }

    /** Value of a control (UVCCamera.CTRL_*); 0 for others or while closed. */
    public int getValue(int flag) {
        UVCCamera camera = mCamera;
        if (camera == null) return 0;
        if (flag == UVCCamera.CTRL_ZOOM_ABS) return camera.getZoom();
        if (flag == UVCCamera.CTRL_FOCUS_ABS) return camera.getFocus();
        return 0;
    }

    public int setValue(int flag, int value) {
        UVCCamera camera = mCamera;
        if (camera == null) return 0;
        if (flag == UVCCamera.CTRL_ZOOM_ABS) camera.setZoom(value);
        if (flag == UVCCamera.CTRL_FOCUS_ABS) camera.setFocus(value);
        return getValue(flag);
    }

    public int resetValue(int flag) {
        UVCCamera camera = mCamera;
        if (camera == null) return 0;
        if (flag == UVCCamera.CTRL_ZOOM_ABS) camera.resetZoom();
        if (flag == UVCCamera.CTRL_FOCUS_ABS) camera.setFocus(0);
        return getValue(flag);
    }

    private int frameColor() {
        int zoom = mCamera != null ? mCamera.getZoom() : 0;
        return COLORS[zoom >= 1 && zoom <= 3 ? zoom : 0];
    }

    private static File newFile(String dir, String timePattern, String ext) {
        File folder = new File(dir, "Photo");
        folder.mkdirs();
        String name = new SimpleDateFormat(timePattern, Locale.US).format(new Date());
        return new File(folder, name + ext);
    }

    private void notifyCallbacks(final int event, final Exception error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraCallback callback : mCallbacks) {
                    switch (event) {
                        case EV_OPEN: callback.onOpen(); break;
                        case EV_CLOSE: callback.onClose(); break;
                        case EV_START_PREVIEW: callback.onStartPreview(); break;
                        case EV_STOP_PREVIEW: callback.onStopPreview(); break;
                        case EV_START_RECORDING: callback.onStartRecording(); break;
                        case EV_STOP_RECORDING: callback.onStopRecording(); break;
                        default: callback.onError(error); break;
                    }
                }
            }
        });
    }
}
