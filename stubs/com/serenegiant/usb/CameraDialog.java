// Stand-in for the USB (UVC) camera library's camera picker dialog; a plain stand-in written from
// the app's callers, not the library's code.
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A plain list of the attached USB devices; picking one asks the parent's monitor for permission
 * (onDialogResult(false)), cancelling gives onDialogResult(true).
 */
public final class CameraDialog {
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    private CameraDialog() {
    }

    public static void showDialog(Activity parent) {
        final CameraDialogParent dialogParent = (CameraDialogParent) parent;
        final USBMonitor monitor = dialogParent.getUSBMonitor();
        final List<UsbDevice> devices = monitor.getDeviceList(null);
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = String.format("%s (%04x:%04x)", device.getDeviceName(), device.getVendorId(), device.getProductId());
        }
        new AlertDialog.Builder(parent)
                .setTitle("Select USB camera")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        monitor.requestPermission(devices.get(which));
                        dialogParent.onDialogResult(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogParent.onDialogResult(true);
                    }
                })
                .show();
    }
}
