// Stand-in for the USB (UVC) camera library's USB monitor; a plain stand-in written from the app's
// callers, not the library's code. Attaching and permission are the platform UsbManager's.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches USB devices through the platform UsbManager and tells the listener of attach, detach,
 * permission (connect or cancel) and disconnect (a control block closed). Listener calls come on
 * the main thread, except onDisconnect, which comes on the thread that closes the block.
 */
public final class USBMonitor {
    /** Action of the platform's permission answer (extras EXTRA_DEVICE, EXTRA_PERMISSION_GRANTED). */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<UsbControlBlock> mCtrlBlocks = new ArrayList<UsbControlBlock>();
    private boolean mRegistered;

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened connection to one device; closing it tells the listener onDisconnect. */
    public final class UsbControlBlock {
        /**
         * This block holds only the device and opens no UsbDeviceConnection, unlike the library's
         * block, which opens the device through UsbManager.
         */
        private final UsbDevice mDevice;

        private UsbControlBlock(UsbDevice device) {
            mDevice = device;
        }

        public void close() {
            synchronized (mCtrlBlocks) {
                if (!mCtrlBlocks.remove(this)) return;
            }
            mListener.onDisconnect(mDevice, this);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                closeBlocks(device);
                mListener.onDettach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    /** Starts watching; each device already attached is reported with onAttach. */
    public synchronized void register() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        mRegistered = true;
        for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAttach(device);
                }
            });
        }
    }

    public synchronized void unregister() {
        mMainHandler.removeCallbacksAndMessages(null);
        if (mRegistered) {
            mRegistered = false;
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /** Stops watching and closes the control blocks still open. */
    public void destroy() {
        unregister();
        closeBlocks(null);
    }

    /** The attached devices the filter matches (all of them for a null filter). */
    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> result = new ArrayList<UsbDevice>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (filter == null || filter.matches(device)) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Asks the UsbManager for access to the device: with permission already held the device is
     * connected at once (onConnect), otherwise the platform's answer leads to onConnect or
     * onCancel. Returns true: the request was made.
     */
    public boolean requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            connect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
            mUsbManager.requestPermission(device, pi);
        }
        return true;
    }

    private void connect(UsbDevice device) {
        UsbControlBlock block = new UsbControlBlock(device);
        synchronized (mCtrlBlocks) {
            mCtrlBlocks.add(block);
        }
        // createNew is always true here, since every grant makes a new block; the library reuses a
        // device's open block and passes false then.
        mListener.onConnect(device, block, true);
    }

    /** Closes the open control blocks of the device (of every device for null). */
    private void closeBlocks(UsbDevice device) {
        List<UsbControlBlock> blocks;
        synchronized (mCtrlBlocks) {
            blocks = new ArrayList<UsbControlBlock>(mCtrlBlocks);
        }
        for (UsbControlBlock block : blocks) {
            if (device == null || block.mDevice.equals(device)) block.close();
        }
    }
}
