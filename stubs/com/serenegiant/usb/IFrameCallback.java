// Stand-in for the USB (UVC) camera library's frame callback; a plain stand-in written from the
// app's callers, not the library's code.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/** Receives one preview frame. */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
