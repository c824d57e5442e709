// Stand-in for the USB (UVC) camera library's preview TextureView; a plain stand-in written from
// the app's callers, not the library's code.
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The preview view. It keeps the aspect ratio it is given inside the screen box set by
 * setOrientation, keeps a turn angle (0/90/180/270) that the app applies with setRotation, and
 * counts the frames drawn into its SurfaceTexture (getFps) while resumed.
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface, TextureView.SurfaceTextureListener {
    private double mAspectRatio = -1;
    private int mBoxWidth;
    private int mBoxHeight;
    private int mRotate;
    private boolean mResumed;
    private int mFrames;
    private long mFpsStart;
    private float mFps;

    public UVCCameraTextureView(Context context) {
        this(context, null);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onResume() {
        mResumed = true;
        mFrames = 0;
        mFpsStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPause() {
        mResumed = false;
        mFps = 0;
    }

    @Override
    public void setAspectRatio(double aspectRatio) {
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    /**
     * The box the view fits in: the screen's short and long sides, turned for landscape
     * (portrait false: longSide wide, shortSide high).
     */
    public void setOrientation(boolean portrait, int shortSide, int longSide) {
        mBoxWidth = portrait ? shortSide : longSide;
        mBoxHeight = portrait ? longSide : shortSide;
        requestLayout();
    }

    /** Turns right by 90 degrees. */
    public void setRotate() {
        mRotate = (mRotate + 90) % 360;
    }

    /** Turns left by 90 degrees. */
    public void setLeftRotate() {
        mRotate = (mRotate + 270) % 360;
    }

    public int getRotate() {
        return mRotate;
    }

    /** Frames per second drawn into the view over the last full second. */
    public float getFps() {
        return mFps;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAspectRatio > 0) {
            int width = mBoxWidth > 0 ? mBoxWidth : MeasureSpec.getSize(widthMeasureSpec);
            int height = mBoxHeight > 0 ? mBoxHeight : MeasureSpec.getSize(heightMeasureSpec);
            if (width > height * mAspectRatio) {
                width = (int) (height * mAspectRatio);
            } else {
                height = (int) (width / mAspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (!mResumed) return;
        mFrames++;
        long now = SystemClock.elapsedRealtime();
        if (now - mFpsStart >= 1000) {
            mFps = mFrames * 1000f / (now - mFpsStart);
            mFrames = 0;
            mFpsStart = now;
        }
    }
}
