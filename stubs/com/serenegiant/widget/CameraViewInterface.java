// Stand-in for the USB (UVC) camera library's preview view interface; a plain stand-in written
// from the app's callers, not the library's code.
package com.serenegiant.widget;

import android.graphics.SurfaceTexture;

/** A view that shows the camera preview. */
public interface CameraViewInterface {
    void onResume();

    void onPause();

    SurfaceTexture getSurfaceTexture();

    void setAspectRatio(double aspectRatio);
}
