/*
 * Draws video frames as bitmaps on a SurfaceView, with pinch zoom and drag panning, and optionally
 * clips them to a circle and rotates them. SetBitmap stores each frame and recentres the view when
 * the frame size changes, then calls showBitmap. showBitmap locks the canvas, runs calcRect to
 * derive the bitmap crop mRectSrc and the surface target mRectDes from the image size, surface
 * size, scale and centre, and draws. Touch moves call dragAction or zoomAction, which change the
 * centre or the scale, keep the crop inside the image with adjustCenter, and redraw.
 * surfaceChanged must set the surface size before calcRect gives usable rectangles, and
 * surfaceDestroyed stops drawing until surfaceCreated turns it back on.
 */
package com.norretro.ralvator.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norretro.ralvator.util.Apps;
import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.StreamSelf;

import java.util.Timer;
import java.util.TimerTask;

/**
 * dragAction and zoomAction hold the class lock and then take the instance lock inside showBitmap,
 * which SetBitmap also uses.
 */
public class MySurfaceView1 extends SurfaceView implements
        SurfaceHolder.Callback {
    private ImageView imageView1,imageView2;
    private LinearLayout mRightLayout,relativeLayout;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int NONE = 0;
    /**
     * Set to DRAG on the first finger, to ZOOM on a second finger spaced far enough apart, and
     * back to NONE on any finger up. ACTION_MOVE chooses what to do from this value.
     */
    private int mStatus = NONE;
    /**
     * Written only by setStatus1 and read only by the single-tap log.
     */
    private int mStatus1 = 0;
    public static int mtype;
    /**
     * A scale of 1 fits the whole image. calcRect raises any value at or below 1 back to 1.
     */
    private float mCurrentScale = 1.0f;
    private float mCurrentMaxScale = MAX_ZOOM_SCALE;
    /**
     * Time of the last down or pointer down. ACTION_MOVE compares against it to detect a 500 ms
     * long press.
     */
    private long touchTime;

    /**
     * mRectSrc is the crop in bitmap pixels and mRectDes is the target on the surface. Both start
     * at the constructor-time view size and are overwritten by surfaceChanged and calcRect.
     */
    private Rect mRectSrc = null;
    private Rect mRectDes = null;

    /**
     * Replaced on each drag move, so every drag step applies only the movement since the previous
     * event.
     */
    private PointF mStartPoint = new PointF();
    /**
     * Finger spacing at the previous zoom step. Each step multiplies the scale by the new spacing
     * divided by this value.
     */
    private float mStartDistance= 0.0f;
    private SurfaceHolder mSurHolder = null;

    private CmdSocket.CmdParams mCmdParams;


    private Canvas m_canvas = null;
    private ImageView imageView;

    /**
     * Compared with each new bitmap to detect a size change.
     */
    int mImageWidth;
    int mImageHeight;
    /**
     * Set in surfaceChanged, with width and height swapped in portrait.
     */
    int mSurfaceWidth;
    int mSurfaceHeight;

    /**
     * Centre of the crop in bitmap pixel coordinates.
     */
    private int mCenterX;
    private int mCenterY;
    /**
     * Applied only when the frame is drawn in circular mode.
     */
    private float mDegree = 0.0f;
    private Paint m_paint = null;

    private Bitmap mBitmap = null;
    private boolean isDisplay = true;
    /**
     * Cleared by surfaceDestroyed or a failed draw, set again by surfaceCreated. showBitmap draws
     * nothing while it is false.
     */
    private boolean mDrawFlag = true;
    private Timer mTimer;
    private int screenWidth;
    private int screenHeight;
    private static final float MIN_ZOOM_SCALE = 1f;
    private static final float MAX_ZOOM_SCALE = 4f;
    private Context mContext;
    private GestureDetectorCompat mGestureDetectorCompat;
    private static final int A20 = 25;

    public MySurfaceView1(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSurHolder = getHolder();
        mSurHolder.addCallback(this);
        mSurHolder.setFormat(PixelFormat.TRANSPARENT);

        mRectSrc = new Rect(0, 0, this.getWidth(), this.getHeight());
        mRectDes = new Rect(0, 0, this.getWidth(), this.getHeight());
        mSurHolder.addCallback(this);
        m_paint = new Paint();
        m_paint.setColor(Color.BLUE);
        m_paint.setAntiAlias(true);
        this.setFocusable(true);
        mContext = context;
        // The detector receives every touch event, but its listener only logs single taps.
        mGestureDetectorCompat = new GestureDetectorCompat(context, new GestureListener());
    }

    public void setLayout(LinearLayout mRightLayout, LinearLayout relativeLayout, ImageView  imageView1,ImageView  imageView2){
        this.mRightLayout = mRightLayout;
        this.relativeLayout = relativeLayout;
        this.imageView1 = imageView1;
        this.imageView2 = imageView2;
    }

    /**
     * Resets zoom to fit and centres the crop on the image. Example: a 640x480 frame gives a
     * centre of (320, 240).
     */
    private void init() {
        Configuration config = getResources().getConfiguration();
        mCurrentScale = 1.0f;
        mCenterX = mImageWidth / 2;
        mCenterY = mImageHeight / 2;
        calcRect();
    }
/*
	 * 调整中心点，避免边界空白
	 */

    private void adjustCenter() {
        // Keeps the crop size and shifts it along each axis so it stays inside the image. Example:
        // with an image 640 wide, a crop 320 wide and centre 100, 100 - 160 < 0, so the centre
        // becomes 160 and the crop spans 0..320. With centre 560, 560 + 160 >= 640, so the centre
        // becomes 480 and the crop spans 320..640.
        int dw = this.mRectSrc.right - this.mRectSrc.left;
        int dh = this.mRectSrc.bottom - this.mRectSrc.top;
        if (this.mCenterX - dw / 2 < 0) {
            this.mCenterX = dw / 2;
            this.mRectSrc.left = 0;
            this.mRectSrc.right = dw;
        } else if (this.mCenterX + dw / 2 >= mImageWidth) {
            this.mCenterX = mImageWidth - dw / 2;
            this.mRectSrc.right = mImageWidth;
            this.mRectSrc.left = this.mRectSrc.right - dw;
        } else {
            this.mRectSrc.left = this.mCenterX - dw / 2;
            this.mRectSrc.right = this.mRectSrc.left + dw;
        }

        if (this.mCenterY - dh / 2 < 0) {
            this.mCenterY = dh / 2;
            this.mRectSrc.top = 0;
            this.mRectSrc.bottom = dh;
        } else if (this.mCenterY + dh / 2 >= mImageHeight) {
            this.mCenterY = mImageHeight - dh / 2;
            this.mRectSrc.bottom = mImageHeight;
            this.mRectSrc.top = this.mRectSrc.bottom - dh;
        } else {
            this.mRectSrc.top = this.mCenterY - dh / 2;
            this.mRectSrc.bottom = this.mRectSrc.top + dh;
        }
    }

    /**
     * 设置缩放
     *
     * @param scale
     */
    public void setmScale(float scale) {
        // Stored unclamped. When the video width is 1280 and the scale is exactly 1, it is
        // replaced by the fixed value that showBitmap also uses.
        mCurrentScale = scale;
        if(StreamSelf.mVideoWidth==1280&&mCurrentScale==1){
            mCurrentScale = 1.1138453f;
        }
    }


    /**
     * First fits the image into the surface by the tighter dimension, then enlarges the target by
     * the scale until it fills the surface. The crop then shrinks to match. Example: a 640x480
     * image on a 1920x1080 surface gives 1.333 < 1.778, so the target is 1440x1080. At scale 2 it
     * grows to 2880x2160, which is capped at 1920x1080. desRatio 1.778 > 1.333, so sh = 480 / 2 =
     * 240 and sw = 426.
     */
    private void calcRect() {
        float imgRatio = 1.0f * mImageWidth / mImageHeight;
        float srfRatio = 1.0f * mSurfaceWidth / mSurfaceHeight;
        int dw, dh, sw, sh;
        Configuration config = getResources().getConfiguration();
        if (imgRatio < srfRatio) {
            dh = mSurfaceHeight;
            dw = (int) (dh * imgRatio);
        } else {
            dw = mSurfaceWidth;
            dh = (int) (dw / imgRatio);


        }
        // Once the target fills the surface, more zoom only makes the crop smaller.
        if (mCurrentScale > 1) {
            dw = (int) (dw * mCurrentScale);
            dh = (int) (dh * mCurrentScale);
            dw = Math.min(mSurfaceWidth, dw);
            dh = Math.min(mSurfaceHeight, dh);
        } else{
            // Writes the reset back to the field, so a zoom out below 1 becomes 1 on the next
            // draw.
            mCurrentScale = 1;

        }
        // Centres the target in the surface in both orientations.
        if (Configuration.ORIENTATION_PORTRAIT == config.orientation) {
            mRectDes.left = (mSurfaceWidth - dw) / 2;
            mRectDes.top = (mSurfaceHeight - dh) / 2;
            mRectDes.right = mRectDes.left + dw;
            mRectDes.bottom = mRectDes.top + dh;
        } else {
            mRectDes.left = (mSurfaceWidth - dw) / 2;
            mRectDes.top = (mSurfaceHeight - dh) / 2;
            mRectDes.right = mRectDes.left + dw;
            mRectDes.bottom = mRectDes.top + dh;
        }

        // The crop takes the target's aspect ratio and is sized from the limiting image dimension
        // divided by the scale.
        float desRatio = 1.0f * dw / dh;
        if (desRatio > imgRatio) {
            sh = (int) (mImageHeight / mCurrentScale);
            sw = (int) (sh * desRatio);
        } else {
            sw = (int) (mImageWidth / mCurrentScale);
            sh = (int) (sw / desRatio);
        }

        if (Configuration.ORIENTATION_PORTRAIT == config.orientation) {
            // The crop is placed around the centre here without any bounds check. Keeping it
            // inside the image is left to adjustCenter.
            mRectSrc.left = mCenterX - sw / 2;
            mRectSrc.top = mCenterY - sh / 2;
            mRectSrc.right = mRectSrc.left + sw;
            mRectSrc.bottom = mRectSrc.top + sh;
        } else {
            mRectSrc.left = mCenterX - sw / 2;
            mRectSrc.top = mCenterY - sh / 2;
            mRectSrc.right = mRectSrc.left + sw;
            mRectSrc.bottom = mRectSrc.top + sh;
        }
    }

    public float getmScale() {
        return mCurrentScale;
    }

    /**
     * 设置最大缩放比例
     *
     * @param maxScale
     */
    public void setMaxZoom(float maxScale) {
        // Only zoomAction reads this limit.
        mCurrentMaxScale = maxScale;
    }


    /**
     * 设置图片
     *
     * @param bitmap
     */
    public void SetBitmap(Bitmap bitmap) {
        // A null frame is ignored and the previous bitmap stays in use.
        if (bitmap == null) {
            return;
        }
        mBitmap = bitmap;
        // Zoom and pan are reset only when the frame size changes, so frames of the same size keep
        // the current view.
        if (mImageHeight != mBitmap.getHeight()
                || mImageWidth != mBitmap.getWidth()) {
            mImageHeight = mBitmap.getHeight();
            mImageWidth = mBitmap.getWidth();
            init();
        }
        showBitmap();
    }

    /**
     * Locks the canvas, applies any pending scale reset, draws the frame in rectangle or circle
     * mode, and posts it, all under the instance lock.
     */
    private void showBitmap() {
        synchronized (this) {
            try {
                if (mBitmap == null || !mDrawFlag) {
                    return;
                }
                // When the surface is not valid, no canvas is locked and the frame is skipped.
                if (mSurHolder.getSurface().isValid()) {
                    m_canvas = mSurHolder.lockCanvas();
                    // A one-shot request through Apps. It is cleared on the first frame drawn and
                    // resets the scale to its fit value, which is the fixed value for 1280-wide
                    // video.
                    if (true == Apps.mSetScale) {
                        Log.e(ImageLoader.TAG, "SetScale");
                        Apps.mSetScale = false;
                        if (StreamSelf.mVideoWidth == 1280) {
                            mCurrentScale = 1.1138453f;
                        } else {
                            mCurrentScale = 1.0f;
                        }
                    }
                    if (m_canvas != null) {
                        // Rectangle mode draws the crop over a black background without rotating.
                        if (false == Apps.mSetCircular) {
                            calcRect();
                            m_canvas.drawColor(Color.BLACK);
                            m_canvas.rotate(0.0f, mRectDes.centerX(), mRectDes.centerY());
                            m_canvas.drawBitmap(mBitmap, mRectSrc, mRectDes, null);
                        } else {
                            // The circle is centred on the view with a radius of half the view
                            // height. Example: a 1920x1080 view gives centre (960, 540) and radius
                            // 540.
                            Path path = new Path();
                            int orientation = getResources().getConfiguration().orientation;
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                int cx = getWidth() / 2;
                                float cy = (float) (getHeight() / 2);
                                path.addCircle(cx, cy, cy, Path.Direction.CCW);
                                m_canvas.drawColor(Color.BLACK);

                            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                int cx = getWidth() / 2;
                                float cy = (float) (getHeight() / 2);
                                path.addCircle(cx, cy, cy, Path.Direction.CCW);
                            }
                            calcRect();
                            // From API 26 the single-argument clipPath is used. Earlier levels
                            // pass Region.Op.REPLACE.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                m_canvas.clipPath(path);
                            } else {
                                m_canvas.clipPath(path, Region.Op.REPLACE);
                            }
                            m_canvas.drawColor(Color.BLACK);
                            // Rotates about the target centre by mDegree before drawing the crop.
                            m_canvas.rotate(mDegree, mRectDes.centerX(), mRectDes.centerY());
                            m_canvas.drawBitmap(mBitmap, mRectSrc, mRectDes, null);
                        }
                        if ((null != mSurHolder) && (mSurHolder.getSurface().isValid())) {

                        }
                    }
                }
                // Any canvas that was locked is posted here, whichever drawing branch ran.
                if (null != m_canvas) {
                    mSurHolder.unlockCanvasAndPost(m_canvas);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mDrawFlag = false;
            }
        }

    }

    /**
     * Moves the centre against the finger delta, so the image follows the finger. Example: a
     * finger moving 30 px right lowers mCenterX by 30. The delta is in screen pixels and is
     * applied to bitmap coordinates without scaling.
     */
    private void dragAction(MotionEvent event) {
        synchronized (MySurfaceView1.class) {
            PointF startPF = new PointF();
            startPF.set(event.getX(), event.getY());
            int dx = (int) startPF.x - (int) mStartPoint.x;
            int dy = (int) startPF.y - (int) mStartPoint.y;
            mStartPoint = startPF;
            mCenterX -= dx;
            mCenterY -= dy;
            adjustCenter();//调整中心点，避免边界空白
            showBitmap();
        }
    }

    /**
     * Example: the spacing grows from 200 to 220, giving a ratio of 1.1, so a scale of 2 becomes
     * 2.2. The result is kept between 1 and mCurrentMaxScale, and in portrait it is raised to a
     * fixed floor.
     */
    private void zoomAction(MotionEvent event) {
        synchronized (MySurfaceView1.class) {
            float newDist = spacing(event);
            float scale = newDist / mStartDistance;
            mStartDistance = newDist;
            mCurrentScale *= scale;
            mCurrentScale = Math.max(MIN_ZOOM_SCALE,
                    Math.min(mCurrentScale, mCurrentMaxScale));
            Configuration config = getResources().getConfiguration();
            if( Configuration.ORIENTATION_PORTRAIT == config.orientation){
                if(mCurrentScale < 1.3778453f){
                    mCurrentScale = 1.3778453f;
                }
            }

            // calcRect must run first because adjustCenter clamps using the new crop size.
            calcRect();//计算播放图像缩放比例
            adjustCenter();//调整中心点，避免边界空白
            showBitmap();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's return value is ignored, and this method always returns true, so the view
        // consumes every event.
        mGestureDetectorCompat.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartPoint.set(event.getX(), event.getY());
                mStatus = DRAG;
                touchTime = System.currentTimeMillis();
                mLongPressSent = false;
                Log.e("TIEJIANG", "ACTION_DOWN");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger closer than 10 px leaves the gesture in DRAG.
                float dist = spacing(event);
                if (dist > 10f) {
                    mStatus = ZOOM;
                    mStartDistance = dist;
                }
                touchTime = System.currentTimeMillis();
                mLongPressSent = false;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("TIEJIANG", "ACTION_MOVE");
                // The first move at least 500 ms after the last down sends the command once. The
                // flag blocks repeats until the next down. A press held without moving sends
                // nothing.
                if(((System.currentTimeMillis() - touchTime) >= 500) && (!mLongPressSent)) {
                    mLongPressSent = true;
                    Log.e("TIEJIANG", "MySurfaceViewControler---onTouchEvent---is LongClickModule ");
                    mCmdParams = Apps.cmdSocket.new CmdParams();
                    mCmdParams.cmdType = 4118;
                    Apps.cmdSocket.sendCommand(mCmdParams);
                }
                if (mStatus == DRAG) {
                    dragAction(event);
                } else if (mStatus == ZOOM && event.getPointerCount() > 1) {
                    zoomAction(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Marks the long press as handled, then falls through to reset the status.
                mLongPressSent = true;
                Log.e("TIEJIANG", "ACTION_UP");
            case MotionEvent.ACTION_POINTER_UP:
                mStatus = NONE;
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * Not clamped here. calcRect raises anything at or below 1 to 1, but only zoomAction enforces
     * the upper limit.
     */
    public void setZoomOut() {
        mCurrentScale -= 0.5f;

    }

    /**
     * Steps the scale by 0.5 with no clamp. It takes effect on the next showBitmap.
     */
    public void setZoomIn() {
        mCurrentScale += 0.5f;

    }

    public void setDegree(float rotate) {
        mDegree = rotate;
    }

    /**
     * Stores the angle offset by 180 degrees. setDegree stores it unchanged. The angle is only
     * applied in circular mode.
     */
    public void setRotate(float rotate) {
        mDegree = rotate + 180;
    }

    /**
     * Returns the SSID exactly as WifiInfo reports it, without removing any quotes.
     */
    private String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    public int getRotate() {
        // Truncates toward zero.
        return (int) mDegree;
    }

    /**
     * 获取两指间距
     *
     */
    private float spacing(MotionEvent event) {
        // Reads pointer indexes 0 and 1, so the event must carry at least two pointers. A
        // pointer-down event has them, and zoomAction is only called when the pointer count is
        // above 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mDrawFlag = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Example: a portrait surface of 1080x1920 stores mSurfaceWidth 1920 and mSurfaceHeight
        // 1080 before init recomputes the rectangles.
        mRectDes.set(0, 0, width, height);
        Configuration config = getResources().getConfiguration();
        if (Configuration.ORIENTATION_PORTRAIT == config.orientation) {
            mSurfaceWidth =  height;
            mSurfaceHeight = width;
        } else {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }
        init();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Takes the same lock as showBitmap, so a draw already in progress finishes before drawing
        // is turned off.
        synchronized (this) {
            mDrawFlag = false;
        }
    }
    /**
     * When run, sends the long-press command if more than 500 ms have passed since the last touch
     * down. It has no once-only guard like the one in ACTION_MOVE.
     */
    class MonitorClick extends TimerTask {

        @Override
        public void run() {

            if((System.currentTimeMillis() - touchTime) > 500){
                Log.e("TIEJIANG", "MySurfaceViewControler---onTouchEvent---is LongClickModule ");
                mCmdParams = Apps.cmdSocket.new CmdParams();
                mCmdParams.cmdType = 4118;
                Apps.cmdSocket.sendCommand(mCmdParams);
            }
        }
    }

    public void setStatus(boolean status) {
        isDisplay = status;
    }

    public void setStatus1(int status){
        mStatus1 = status;
    }

    /**
     * 字节转换为int
     *
     * @param b
     * @return
     */
    private static int byteToInt(byte b) {
        // Maps a signed byte to 0..255. Example: -1 becomes 255 and 127 stays 127.
        int value = 0;
        if (b < 0) {
            value = b + 256;
        } else {
            value = b;
        }
        return value;
    }

    /**
     * Reset on each down so that at most one long-press command is sent per press.
     */
    boolean mLongPressSent = false;
    /**
     * Every handler keeps the default behaviour, and only a confirmed single tap also logs
     * mStatus1.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener{
       @Override
       public boolean onDoubleTap(MotionEvent e) {
         return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.e(ImageLoader.TAG,"isPhont"+mStatus1 );
            return super.onSingleTapConfirmed(e);
        }

    }
}
