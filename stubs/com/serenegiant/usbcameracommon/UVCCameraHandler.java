// Stand-in for the USB (UVC) camera library's camera handler; a plain stand-in written from the
// app's callers, not the library's code.
package com.serenegiant.usbcameracommon;

import android.app.Activity;

import com.serenegiant.widget.CameraViewInterface;

/** The camera handler the app makes; see AbstractUVCCameraHandler. */
public class UVCCameraHandler extends AbstractUVCCameraHandler {

    private UVCCameraHandler(Activity parent, int width, int height) {
        super(parent, width, height);
    }

    /**
     * A handler for a camera at width x height. The preview goes to the Surface given to
     * startPreview, so the view is not kept; encoderType and format (the recorder's encoder and
     * the frame format) make no difference to the simulated camera.
     */
    public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView,
            int encoderType, int width, int height, int format) {
        return new UVCCameraHandler(parent, width, height);
    }
}
