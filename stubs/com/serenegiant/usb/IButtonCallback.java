// Stand-in for the USB (UVC) camera library's button callback; a plain stand-in written from the
// app's callers, not the library's code.
package com.serenegiant.usb;

/** Told of the camera's button status events. */
public interface IButtonCallback {
    void onButton(int button, int state);
}
