package com.norretro.ralvator.photoview;

import android.view.View;

/**
 * Holds the tap callback of PhotoView.
 */
public class PhotoViewAttacher {

    /**
     * PhotoView calls this only for taps that land inside the displayed picture.
     */
    public interface OnPhotoTapListener {
        /**
         * A tap on the photo; x and y are fractions (0..1) of the photo's displayed width and
         * height.
         */
        void onPhotoTap(View view, float x, float y);
    }
}
