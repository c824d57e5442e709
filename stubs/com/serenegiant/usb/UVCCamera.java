// Stand-in for the USB (UVC) camera library's camera class and the camera behind it (a device);
// a plain stand-in written from the app's callers, not the library's code.
package com.serenegiant.usb;

/**
 * The simulated camera. Its registers belong to the one device and outlive an open camera:
 * zoom (the app uses it as the light mode, 1 after reset) and focus (the key register: the
 * camera puts 1 there when its shutter key is pressed and 2 for its record key; the app polls it
 * and writes 0 back). Key presses reach the app only through the focus register; the camera sends
 * no button status events, so the button callback is kept but not called.
 */
public class UVCCamera {
    /** Control bits (UVC camera-terminal bmControls): absolute focus and absolute zoom. */
    public static final int CTRL_FOCUS_ABS = 0x00000020;
    public static final int CTRL_ZOOM_ABS = 0x00000200;
    public static final int DEFAULT_ZOOM = 1;
    /** Frame sizes the camera offers; the first is its default. A run may plug in a model that offers none. */
    public static volatile String[] SIZES = {"640x480", "1280x720"};

    private static volatile int sZoom = DEFAULT_ZOOM;
    private static volatile int sFocus;

    private IButtonCallback mButtonCallback;

    /** Hook for a run: presses the camera's key (1 shutter, 2 record). */
    public static void pressButton(int button) {
        sFocus = button;
    }

    /** Hook for a run: the key press the app has not read yet (0 once it has). */
    public static int pendingButton() {
        return sFocus;
    }

    public void setZoom(int zoom) {
        sZoom = zoom;
    }

    public int getZoom() {
        return sZoom;
    }

    public void resetZoom() {
        sZoom = DEFAULT_ZOOM;
    }

    public int getFocus() {
        return sFocus;
    }

    public void setFocus(int focus) {
        sFocus = focus;
    }

    public void setButtonCallback(IButtonCallback callback) {
        mButtonCallback = callback;
    }
}
