/*
 * Runs a camera preview from NativeLibs on a worker thread, decodes each JPEG frame into a Bitmap
 * for one or two MySurfaceView1 views, and captures photos and MP4 recordings from the same
 * frames. startStream polls the native side until a video format is known, then the frame loop in
 * doExecuteMJPEG runs until stopStream clears isRunning. Requests from other threads are plain
 * flags, isNeedTakePhoto and isNeedRecord, which the loop consumes on its next decoded frame.
 * While isRecording is set, the loop pushes processed bitmaps to the native queue and a second
 * worker from doExecuteConvert feeds YUV frames to MediaVideoEncoder; stopRecord ends both and
 * registers the file with MediaStore. Photos go through doSnap and saveBitmap, which zoom, crop,
 * mask to a circle, rescale and publish the JPEG.
 */
package com.rennedor.nativelibs;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.norretro.ralvator.util.AlbumNotifyHelper;
import com.norretro.ralvator.util.MediaVideoEncoder;
import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.HandlerParams;
import com.norretro.ralvator.util.PathConfig;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.util.VoiceManager;
import com.norretro.ralvator.views.MySurfaceView1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

@SuppressLint("NewApi")
public class StreamSelf {
	protected static final String TAG = StreamSelf.class.getSimpleName();
	private static final int CORE_POOL_SIZE = 3;
	private static final int MAX_POOL_SIZE = 5;
	private static final int KEEP_ALIVE_TIME = 10;
	/**
	 * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never grows past CORE_POOL_SIZE,
	 * so at most three tasks run at once. The preview loop and the recording converter each hold
	 * one thread for as long as they run, and further tasks wait in the queue.
	 */
	protected static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor (
			CORE_POOL_SIZE, MAX_POOL_SIZE,
			KEEP_ALIVE_TIME, TimeUnit.SECONDS,
			new LinkedBlockingQueue <Runnable> ());
	/**
	 * These are static, so every instance sees the same values. startStream sets them from the
	 * native format, then the frame loop overwrites width and height with each decoded bitmap's
	 * size, which doSnap and the recording path use to choose output sizes.
	 */
	public static int mVideoFormat;
	public static int mVideoWidth;
	public static int mVideoHeight;
	/**
	 * Static flag read by the frame loop and the convert worker; clearing it in stopRecord ends
	 * the convert worker's loop.
	 */
	public static boolean isRecording;
	private MySurfaceView1 mSurfaceView;
	private MySurfaceView1 mLiveview;
	private Context ctx;
	public int frame = 15;
	private NativeLibs mNativeLibs;
	private Handler mHandler;
	private VideoParams mVideoParams = new VideoParams ();
	/**
	 * Checked by the format poll in startStream and at the top of each frame-loop pass.
	 */
	private boolean isRunning = false;
	/**
	 * Set by takePhoto and cleared by the frame loop before doSnap, so one request gives one
	 * photo.
	 */
	private boolean isNeedTakePhoto = false;
	/**
	 * Set when startRecord runs before a format is known; the frame loop clears it and calls
	 * startRecord again on its own thread.
	 */
	private boolean isNeedRecord = false;
	private boolean isNewFrame = false;
	private byte[] recordData = null;
	private Bitmap recordBmp = null;
	/**
	 * Packed accelerometer reading from the native side; the frame loop splits it into three
	 * 10-bit fields.
	 */
	private long mAccelerator = 0;
	private int mLastDegrees = 0;
	private MediaVideoEncoder mVideoEncoder;
	private String mRecordFileName = null;
	/**
	 * Consecutive frame-loop passes with no data; any received buffer resets it.
	 */
	private int mNoFrameCount = 0;
	/**
	 * Whether the one-time stream-up messages were sent; stopStream resets it so the next start
	 * sends them again.
	 */
	private boolean isSendOnline = false;
	private boolean mDumpYuv = false;
	/**
	 * Angle in radians after the dead band; 0 means no rotation is applied for that frame.
	 */
	private double mTiltAngle;
	private String mDirectory;
	private long mRegX;
	private long mRegY;
	private long mRegZ;
	private TimerTask task;
	private Timer timer;


	/**
	 * Leaves mNativeLibs, the views and the handler null, so the stream and record methods need
	 * the other constructor.
	 */
	public StreamSelf() { }
	/**
	 * mSurfaceView gets every frame; mSurfaceView1 becomes mLiveview, which mirrors frames and
	 * rotation only while Apps.mSetMSISnap is set.
	 */
	public StreamSelf(Context context, MySurfaceView1 surfaceView,Handler mHandler,MySurfaceView1 mSurfaceView1) {
		mSurfaceView = surfaceView;
		mLiveview=mSurfaceView1;
		ctx = context;
		this.mHandler = mHandler;
		mNativeLibs = new NativeLibs();
		mVideoEncoder = new MediaVideoEncoder();
	}
	/**
	 * Passed to NativeLibs.getVideoFormat, which the worker relies on for width and height;
	 * video_format is overwritten with that call's return value.
	 */
	public class VideoParams {
		public int video_width;
		public int video_height;
		public int video_format;
		public int stream_pass_ok;
	}
	public void stopStream() {
		// Clearing isRunning ends the frame loop at its next check. The preview worker then calls
		// stopPreview. A recording in progress is finished by stopRecord below.
		isRunning = false; 
		isSendOnline = false;
		Apps.mStreamType = 0;
		stopRecord();
	}
	/**
	 * Stops the loop and any recording, then releases the native camera. The preview worker leaves
	 * its loop only at its next isRunning check, so its stopPreview call can come after this
	 * returns.
	 */
	public void destroy() {
		stopStream();
		mNativeLibs.destoryCamera();
	}
	public void startStream(){
		if (isRunning) return;
		isRunning = true; // set before the task runs, so a second call starts no second loop
		EXECUTOR.execute (new Runnable () {
			@Override
			public void run() {
				mNativeLibs.startPreview ();
				// Polls every 100 ms until a positive format arrives. If stopStream runs first,
				// the loop exits with no format, doExecuteMJPEG returns at once and the preview is
				// stopped.
				do {
					mVideoParams.video_format = mNativeLibs.getVideoFormat (mVideoParams);
					msleep (100);
				} while (isRunning && mVideoParams.video_format <= 0);
				mVideoFormat = mVideoParams.video_format;
				mVideoWidth = mVideoParams.video_width;
				mVideoHeight = mVideoParams.video_height;
				doExecuteMJPEG ();
				mNativeLibs.stopPreview ();
			}
		});

	}
	/**
	 * Returns the width reported with the native format, not the per-frame width held in
	 * mVideoWidth.
	 */
	public int getVideoWidth() {
		return mVideoParams.video_width;
	}
	/**
	 * 拍照
	 */
	public void takePhoto() {
		// Only sets a flag. The photo is taken on the frame-loop thread from the next decoded
		// frame, so nothing happens while the stream is stopped.
		isNeedTakePhoto = true;
	}
	public void startRecord() {
		// startRecord also toggles. A second call while recording stops it as stopRecord does.
		if(isRecording) {
			stopRecord();
		} else if (PathConfig.getSdcardAvailableSize() > 300) {
			if (mVideoParams.video_format > 0) {
				isRecording = true;
				SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMddHHmmss",
						Locale.getDefault());
				String date = dateFormat.format (new Date ());
				// Videos go to the same per-user Photo folder as snapshots, named by the current
				// time to the second with an .mp4 suffix.
				File file1=new File(PathConfig.getRootPath()+"/OPCOMCare/"+ SPreferences.getUserName(ctx)+"/Photo/");
				if (!file1.exists()) {
					file1.mkdirs();
				}

				mRecordFileName = PathConfig.getRootPath()+"/OPCOMCare/"+ SPreferences.getUserName(ctx)+"/Photo/"+date+".mp4";
				mFrameRate= mNativeLibs.getVideoFrameRate ();
				Log.e (TAG,"mFrameRate"+mFrameRate);
				// Two outputs start together: the native MP4 recorder at the native frame rate,
				// and MediaVideoEncoder. stopRecord stops both.
				NativeLibs.nativeStartMP4Record(mRecordFileName, mFrameRate, 0);


				// 400x400 streams are recorded at 800x800. The frame loop upscales each pushed
				// bitmap and doExecuteConvert asks for 800x800 YUV to match.
				if(mVideoWidth==400&&mVideoHeight==400)
				{
					mVideoEncoder.startEncode(800,800, mNativeLibs.getVideoFrameRate());
					recordBaseBmp = Bitmap.createBitmap(800,800, Bitmap.Config.ARGB_8888);
				}
				else {
					mVideoEncoder.startEncode(mVideoWidth, mVideoHeight, mNativeLibs.getVideoFrameRate());
					recordBaseBmp = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
				}

				// The converter starts only after isRecording is true, since its loop exits as
				// soon as the flag is false.
				doExecuteConvert ();
			} else {
				// The format is not known yet, so recording is deferred. The frame loop calls
				// startRecord again once frames arrive.
				isNeedRecord = true;
			}
		} else {
			mHandler.sendEmptyMessage (HandlerParams.SDCARD_FULL);
		}
	}
	private void setRecordData(byte[] data, Bitmap bmp) {
		if (!isNewFrame) {
			isNewFrame = true;
			recordData = data;
			recordBmp = bmp;
		}
	}
	/**
	 * Stops both encoders even when nothing is recording, and always sends RECORD_STOP. The file
	 * is published to the media store only if a recording was active.
	 */
	public void stopRecord() {
		Log.e (TAG, "video stop");
		isNeedRecord = false; // a recording asked for before the first frame is called off too
		mVideoEncoder.stopEncode ();
		NativeLibs.nativeStopMP4Record ();
		if (isRecording) {
			// From Android Q, insertVideo copies the file into MediaStore under a Movies
			// subfolder; older versions register the existing path through AlbumNotifyHelper.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
				insertVideo (mRecordFileName, ctx);
			} else {
				AlbumNotifyHelper.insertVideoToMediaStore(ctx, mRecordFileName, 0L, 0L);
			}
		}
		// Clearing this also ends the doExecuteConvert worker's loop.
		isRecording = false;
		mHandler.sendEmptyMessage (HandlerParams.RECORD_STOP);
	}
	/**
	 * An interrupt is printed and swallowed, so the calling loop keeps running.
	 */
	private void msleep(int ms) {
		try {
			Thread.sleep (ms);
		} catch (InterruptedException e) {
			e.printStackTrace ();
		}
	}
	/**
	 * 按目标宽高缩放图片
	 *
	 * @param origin 原图
	 * @param newWidth  目标宽度
	 * @param newHeight    目标高度
	 * @return 新的bitmap
	 */
	private Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
		int width = origin.getWidth ();
		int height = origin.getHeight ();
		// Width and height scale independently, so the aspect ratio can change. 1280x720 to
		// 2560x1920 scales x by 2 and y by about 2.67, and 400x400 to 800x800 scales both by 2.
		Matrix matrix = new Matrix ();
		matrix.postScale((float)newWidth  / (float)width, (float)newHeight / (float)height); // 长和宽放大缩小的比例
		return Bitmap.createBitmap(origin, 0, 0,width, height, matrix, true);
	}
	private void doExecuteYUYV() {
		Log.d (TAG,"create a bitmap size:"+mVideoParams.video_width +"x"+mVideoParams.video_height );
		Bitmap bmp = Bitmap.createBitmap (mVideoParams.video_width, mVideoParams.video_height, Bitmap.Config.ARGB_8888);
		Bitmap errorBmp = null;
		int ret=0;
		while (isRunning) {
			ret = mNativeLibs.drawYUV2ARGB (bmp);
			if (ret <= 0) {
				msleep (5);
				continue;
			}
			if((ret <= 5575)) {
				byte[] pass_data = NativeLibs.nativeGetPassErrorBuf();
				errorBmp = BitmapFactory.decodeByteArray (pass_data, 0, pass_data.length);
				mSurfaceView.SetBitmap (errorBmp);
				msleep (5);
				continue;
			}
			mSurfaceView.SetBitmap (errorBmp);
			if (isNeedTakePhoto) {
				isNeedTakePhoto = false;
				doSnap (bmp);
			}

			if (isNeedRecord) {
				isNeedRecord = false;
				startRecord();
			}
			if (isRecording)
				setRecordData (null, bmp);
		}
		if(bmp!=null) bmp.recycle ();
	}
	public void setmHandler(Handler mHandler) {
		this.mHandler=mHandler;
	}
	/**
	 * The frame loop, run by the startStream worker until isRunning is cleared. Each pass fetches
	 * one buffer and decodes it as an image. That frame then drives display, rotation, recording,
	 * and any pending photo or record request.
	 */
	private void doExecuteMJPEG() {
		Bitmap bmp = null;
		// Local frame counter for the FPS report; it shadows the frame field.
		int frame = 0;
		long next_timer = System.currentTimeMillis ();
		while (isRunning) {
			byte[] data = mNativeLibs.getOneFrameBuffer ();
			// With no data the loop sleeps 5 ms. After 1000 empty passes in a row, about five
			// seconds plus call time, message 12 is sent and the count restarts.
			if (data == null) {
				msleep (5);
				// 连续多次取不到数据时通知上层
				if (++mNoFrameCount >= 1000) {
					mNoFrameCount = 0;
					mHandler.sendEmptyMessage (12);
				}
				continue;
			}
			// Any buffer counts as activity: the shared no-answer counter and the empty-pass count
			// reset, and message 13 is sent for every frame.
			Apps.mNoAnswerTicks = 0;
			mNoFrameCount = 0;
			Message msg = mHandler.obtainMessage ();
			msg.what = 13;
			mHandler.sendMessage (msg);
			frame++;
			// Roughly once per second, UPDATE_FPS reports the frames counted in that window in
			// arg1 and the last frame size in arg2.
			if (System.currentTimeMillis () - next_timer > 1000) {
				msg = mHandler.obtainMessage ();
				msg.arg1 = frame;
				msg.arg2 = data.length;
				msg.what = HandlerParams.UPDATE_FPS;
				mHandler.sendMessage (msg);
				Log.e (TAG,"data"+data.length);
				frame = 0;
				next_timer = System.currentTimeMillis ();
			}
			// Rotation is computed only in circular mode; otherwise the view's degree is reset to
			// 0 on every frame.
			if (Apps.mSetCircular){
				mAccelerator = mNativeLibs.getAccelerometer ();
				// mAccelerator is a long, so this holds only for values from 2^31 to 2^32-1. Then
				// X takes bits 20 and up, Y bits 10-19 and Z bits 0-9. The rotation is the low 30
				// bits divided by 1000 with integer division, e.g. 90500 gives 90.
				if ((mAccelerator >> 31) == 1) {
					mRegX = mAccelerator >> 20;
					mRegY = (mAccelerator & 0xFFC00) >> 10;
					mRegZ = mAccelerator & 0x3FF;
					mSurfaceView.setRotate ((mAccelerator & 0x3FFFFFFF)/1000);
				} else {
					// 三个轴各占10位，>=0x200 时为负值
					mRegY = mAccelerator >> 20;
					// In this layout Y and X swap places: Y comes from bits 20 and up, X from bits
					// 10-19, Z from bits 0-9.
					mRegX = (mAccelerator & 0xFFC00) >> 10;
					mRegZ = (mAccelerator & 0x3FF);
					// The copies hold magnitudes: for a field of 0x200 or more, 1024 minus the
					// field is its size, e.g. 0x3F0 (1008) becomes 16.
					long regX = mRegX;
					long regY = mRegY;
					long regZ = mRegZ;
					if (regX >= 0x200) {
						regX = (1024 - regX);
					}
					if (regY >= 0x200) {
						regY = (1024 - regY);
					}
					if (regZ >= 0x200) {
						regZ = (1024 - regZ);
					}
					// atan of |Y|/|Z| lies in 0 to π/2, and |Z| of 0 gives π/2 because the double
					// division yields infinity. The raw fields then pick the quadrant. Example:
					// raw Y 0x3F0 and raw Z 0x010 give atan(16/16) = π/4. Z is below 0x200 and
					// leaves it, and Y above 0x200 gives 2π - π/4 ≈ 5.50 rad, about 315°. A raw
					// value of exactly 0x200 passes neither test.
					double angle = Math.atan ((double) regY / (double) regZ);
					if(mRegZ>0x200){
						angle=Math.PI-angle;
					}
					if(mRegY>0x200){
						angle=2*Math.PI-angle;
					}
					// When |X| is below 28 a wider dead band is used: angles within 0.09 rad,
					// about 5°, of zero count as 0. Otherwise the band is 0.005 rad.
					int flatLimit = 28;

					if (regX < flatLimit) {
						if(Math.abs(angle-0)>0.09) {
							mTiltAngle = angle;
						}
						else {
							mTiltAngle = 0;
						}
					} else {
						if(Math.abs(angle-0)>0.005) {
							mTiltAngle = angle;
						}
						else {
							mTiltAngle = 0;
						}
					}
					// If both |Y| and |Z| are under 64 the angle is dropped, whatever the dead
					// band decided.
					if ((regZ < 64) && (regY < 64)) {
						mTiltAngle = 0;
					}
					if (mTiltAngle != 0) {
						double degrees = angle * (180 / Math.PI);
						// mLastDegrees holds the last applied angle, truncated to whole degrees, and 0
						// means none has been applied yet. In the flat case the view turns again
						// only when the angle moves more than 1.7° from mLastDegrees. For example, with
						// mLastDegrees 30 a reading of 31.5 is ignored and 31.8 is applied.
						if (mLastDegrees == 0) {
							// A reading under 1° truncates to 0 here, so the next reading is again
							// treated as the first.
							mLastDegrees = (int) degrees;
							mSurfaceView.setRotate((float) degrees);
							if(Apps.mSetMSISnap)
							{
								mLiveview.setRotate ((float) degrees);
							}
						} else {
							if (regX < flatLimit) {
								if (mLastDegrees > (int) degrees) {
									if ((float) mLastDegrees - degrees > 1.7) {
										mSurfaceView.setRotate((float) degrees);
										mLastDegrees = (int) degrees;
										if(Apps.mSetMSISnap)
										{
											mLiveview.setRotate ((float) degrees);
										}
									}
								} else {
									if (degrees
											- (float) mLastDegrees > 1.7) {
										mSurfaceView.setRotate((float) degrees);
										mLastDegrees = (int) degrees;
										if(Apps.mSetMSISnap)
										{
											mLiveview.setRotate ((float) degrees);
										}
									}
								}
							} else {
								// When not flat, every reading is applied at once and mLastDegrees is
								// left unchanged.
								mSurfaceView.setRotate((float) degrees);
								if(Apps.mSetMSISnap)
								{
									mLiveview.setRotate ((float) degrees);
								}
							}
						}
					}
				}
			} else {
				mSurfaceView.setDegree (0);
			}
			// BitmapFactory returns null for a buffer it cannot decode. The views still receive
			// that value, but sizing, recording and pending requests run only for a non-null
			// bitmap.
			bmp = BitmapFactory.decodeByteArray (data, 0, data.length);
			mSurfaceView.SetBitmap (bmp);
			if(Apps.mSetMSISnap)
			{
				mLiveview.SetBitmap (bmp);
			}
			if(bmp!=null){
				// The stream size is taken from the decoded frame on each pass, replacing the
				// native values set at start.
				mVideoWidth=bmp.getWidth ();
				mVideoHeight=bmp.getHeight ();
				// Sent once per start: APP_GET_WIFI_STREAM after 500 ms and message 13 at once.
				if (!isSendOnline) {
					msg = new Message ();
					msg.what = HandlerParams.APP_GET_WIFI_STREAM;
					mHandler.removeMessages (0);
					mHandler.sendMessageDelayed (msg, 500);
					mHandler.sendEmptyMessage (13);
					isSendOnline = true;
					Log.e (TAG, "send MSG_NETWORK_CONNECT_EVENT");
				}
				Log.e (TAG, "mVideoWidth mVideoHeight"+mVideoWidth+"*"+mVideoHeight);
				finalBmpBitmap = bmp;
				if(isRecording) {
					// Each recorded frame reallocates the base canvas at the recording size,
					// 800x800 for 400x400 streams.
					if (mVideoWidth == 400 && mVideoHeight == 400) {
						recordBaseBmp = Bitmap.createBitmap (800, 800, Bitmap.Config.ARGB_8888);
					} else {
						recordBaseBmp = Bitmap.createBitmap (mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
					}
					if(Apps.mSetCircular)
					{
						// Circular pipeline: zoom-crop by the view scale when above 1, take the
						// centered square, and mask it to a circle rotated as the view is. The
						// circle is then centered on the base. For a 640x480 frame at scale 1, the
						// circle is 480x480 and sits at x = 80 on the 640x480 base.
						Bitmap circleBmp=getCircleBitmap (cropBitmap(this.mSurfaceView.getmScale ()>1.0f?zoomCropBitmap (bmp,this.mSurfaceView.getmScale ()):bmp),mSurfaceView.getRotate ());
						Log.e (TAG, " Scale: " + this.mSurfaceView.getmScale ());

						if (mVideoWidth == 400 && mVideoHeight == 400) {
							circleBmp=scaleBitmap (circleBmp,800,800);
						}
						Bitmap videoBmp=combineBitmap(recordBaseBmp, circleBmp);
						mNativeLibs.pushBmpDataQueue(videoBmp);
					}else {
						// Plain pipeline: the frame, zoom-cropped when the view scale exceeds 1,
						// is pushed at source size or upscaled to 800x800.
						Bitmap videoBmp;
						if (this.mSurfaceView.getmScale () > 1.0f) {
							videoBmp = zoomCropBitmap(bmp, this.mSurfaceView.getmScale ());
						} else {
							videoBmp = bmp;
						}
						if (mVideoWidth == 400 && mVideoHeight == 400) {
							videoBmp=scaleBitmap (videoBmp,800,800);
						}
						mNativeLibs.pushBmpDataQueue(videoBmp);
					}
				}else if (timer != null) {
					task.cancel();
					timer = null;
				}
				if (isNeedTakePhoto) {
					isNeedTakePhoto = false;
					doSnap (bmp);
				}
				// A deferred record request starts here, on the loop thread, now that a format is
				// known and mVideoWidth holds the frame size.
				if (isNeedRecord) {
					isNeedRecord = false;
					startRecord();
				}
			}

			if (isRecording)
				setRecordData (data, null);
		}
		if(bmp!=null) bmp.recycle ();
	}

	/**
	 * 按比例缩放图片
	 *
	 * @param origin 原图
	 * @param scale 比例
	 * @return 新的bitmap
	 */
	private Bitmap scaleBitmap(Bitmap origin, float scale) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(scale, scale);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
		if (newBM.equals(origin)) {
			return newBM;
		}
		origin.recycle();
		return newBM;
	}
	private Bitmap scale(Bitmap bitmap, float scale) {
		Bitmap bmp = copyBitmap(bitmap);        // 复制bitmap

		Canvas canvas = new Canvas(bmp);
		canvas.scale(scale, scale);
		Paint paint = new Paint();  // 创建Paint

		// 绘制图片
		canvas.drawBitmap(bitmap, new Matrix(), paint);
		return  bmp;
	}
	public static Bitmap copyBitmap(Bitmap bitmap) {
		Bitmap.Config config = bitmap.getConfig();  // 获得图片的配置参数
		return bitmap.copy(config, true);           // 复制bitmap
	}//放大1.5倍的
	private static Bitmap big(Bitmap bitmap) {
		// 获得需要处理的图片
		Bitmap orgBitmap = bitmap;
		// 缩放的比例
		float scaleRate = 1.5f;
		// 得到图片的宽、高
		int width = orgBitmap.getWidth();
		int height = orgBitmap.getHeight();
		Matrix matrix = new Matrix();
		// 缩放
		matrix.postScale(scaleRate, scaleRate);
		// 得到新的图片
		return Bitmap.createBitmap(orgBitmap, 0, 0, width, height, matrix, true);
	}
	private void doSnap(Bitmap finalBitmap) {
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMddHHmmssSSS",
				Locale.getDefault());
		String date = dateFormat.format (new Date ());
		mDirectory=PathConfig.getRootPath()+"/OPCOMCare/"+SPreferences.getUserName (ctx)+"/Photo/";
		File dir = new File(mDirectory);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// The name carries the time to the millisecond, so snaps within the same second get
		// distinct files.
		final String fileName = String.format("%s%s%s", mDirectory, date, ".jpg");
		Log.e (TAG,"video path"+fileName+" Scale: " + this.mSurfaceView.getmScale ());

		// Zooming first applies the view's current scale factor to the saved image.
		if(this.mSurfaceView.getmScale ()>1.0f) {
			finalBitmap=zoomCropBitmap(finalBitmap,this.mSurfaceView.getmScale ());
		}
		// Circular photos are rebuilt on a larger canvas for three stream sizes. 1280x720 puts a
		// 1920 circle at x = 320 on 2560x1920, and 640x480 puts a 1080 circle at x = 420 on
		// 1920x1080. 960x960 gives a 2300 circle that fills 2300x2300. Any other size keeps the
		// circle unscaled on a canvas of the stream size.
		if(Apps.mSetCircular)
		{
			Bitmap mPhotoBitmap=getCircleBitmap(cropBitmap (finalBitmap),mSurfaceView.getRotate ());
			if(mVideoWidth==1280&&mVideoHeight==720)
			{
				finalBitmap= Bitmap.createBitmap (2560, 1920, Bitmap.Config.ARGB_8888);
				mPhotoBitmap=scaleBitmap(mPhotoBitmap,1920,1920);
				finalBitmap= combineBitmap(finalBitmap,mPhotoBitmap) ;
			}
			else if(mVideoWidth==640&&mVideoHeight==480) {
				finalBitmap= Bitmap.createBitmap (1920, 1080, Bitmap.Config.ARGB_8888);
				mPhotoBitmap=scaleBitmap(mPhotoBitmap,1080,1080);
				finalBitmap= combineBitmap(finalBitmap,mPhotoBitmap) ;
			}else if(mVideoWidth==960&&mVideoHeight==960) {
				finalBitmap= Bitmap.createBitmap (2300, 2300, Bitmap.Config.ARGB_8888);
				mPhotoBitmap=scaleBitmap(mPhotoBitmap,2300,2300);
				finalBitmap= combineBitmap(finalBitmap,mPhotoBitmap) ;
			} else{
				finalBitmap= Bitmap.createBitmap (mVideoWidth,mVideoHeight, Bitmap.Config.ARGB_8888);
				finalBitmap= combineBitmap(finalBitmap,mPhotoBitmap) ;
			}
		}else{
			// Without the mask the same three sizes are stretched to those outputs, changing the
			// aspect ratio; any other size is saved as it is.
			if(mVideoWidth==1280&&mVideoHeight==720) {
				finalBitmap=scaleBitmap(finalBitmap,2560,1920);
			}
			else if(mVideoWidth==640&&mVideoHeight==480) {
				finalBitmap=scaleBitmap(finalBitmap,1920,1080);
			}
			else if(mVideoWidth==960&&mVideoHeight==960) {
				finalBitmap=scaleBitmap(finalBitmap,2300,2300);
			}
		}
		saveBitmap (fileName,finalBitmap);
	}
	/**
	 * Plays the shutter sound through VoiceManager first, then writes the bitmap as a quality-100
	 * JPEG, creating the parent folders and file if missing. It returns false only on an
	 * IOException from this method's own steps; savePhotoAlbum handles its own errors and does not
	 * change the result.
	 */
	public boolean saveBitmap(String bmpFilePath,Bitmap bitmap2) {
		VoiceManager.shotVoice(ctx, new VoiceManager.ActionListeners() {
			@Override
			public void afterComplete() {

			}
		});

		try {
			File bmpFile = new File (bmpFilePath);
			if(!bmpFile.exists()) {
				bmpFile.getParentFile().mkdirs();
				bmpFile.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream (bmpFile);
			bitmap2.compress (Bitmap.CompressFormat.JPEG, 100, fos);
			// From Android Q, savePhotoAlbum copies the file into DCIM/JESHomePhoto through a
			// MediaStore stream that it closes itself; fos is closed here.
			savePhotoAlbum(bitmap2,bmpFile,fos,ctx,bmpFilePath);
			fos.flush ();
			fos.close ();
		} catch (IOException e) {
			e.printStackTrace ();
			return false;
		}

		return true;
	}
	/**
	 * Returns the lowercased text after the last dot, e.g. "IMG.JPG" gives "jpg". It returns null
	 * for a null, missing or directory file, and for a name with no dot.
	 */
	private static String getSuffix(File file) {
		if (file == null || !file.exists() || file.isDirectory()) {
			return null;
		}

		String fileName = file.getName();
		if (fileName.equals("") || fileName.endsWith(".")) { // 如果文件名不存在，或者以"."结尾，返回null
			return null;
		}
		int index = fileName.lastIndexOf(".");
		if (index != -1) {
			return fileName.substring(index + 1).toLowerCase(Locale.US);
		} else { // 文件名中无"."
			return null;
		}
	}
	public static String getMimeType(File file) {
		String type = "file/*";
		String suffix = getSuffix(file);
		if (suffix == null) {
			return type;
		}
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		type = mimeTypeMap.getMimeTypeFromExtension(suffix);
		if (type == null || type.isEmpty()) {
			type = "file/*";
		}
		return type;
	}
	/**
	 * From Android Q, inserts an image row in a DCIM subfolder under the file's name and copies
	 * the saved file's bytes into it; a null insert result skips the copy silently. Before Q, the
	 * existing path is registered through AlbumNotifyHelper. The outputStream parameter is only
	 * reassigned here, so the caller's stream is neither written nor closed.
	 */
	private static void savePhotoAlbum(Bitmap bitmap,File file,OutputStream outputStream,Context context,String filePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            String type = getMimeType(file);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, type);
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM+"/JESHomePhoto");
            ContentResolver contentResolver = context.getContentResolver();
            Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri insertUri = contentResolver.insert(external, contentValues);
            if (insertUri == null) {
                return;
            }
            try {
                outputStream = contentResolver.openOutputStream(insertUri);
                FileInputStream fis = new FileInputStream(file);
                FileUtils.copy(fis, outputStream);
                fis.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
			AlbumNotifyHelper.insertImageToMediaStore(context, filePath, 0L);
		}

	}

	/**
	 * Upscales by scale, then cuts the centered window of the original size; target sizes are
	 * truncated to int. Example: 640x480 at 1.5 becomes 960x720, and the cut starts at (160, 120),
	 * giving 640x480.
	 */
	private Bitmap zoomCropBitmap(Bitmap bitmap,float scale) {
		Bitmap b=scaleBitmap(bitmap,(int)(bitmap.getWidth ()*scale),(int)(bitmap.getHeight ()*scale));
		int width1 = b.getWidth();
		int height1 = b.getHeight();
		Log.e (TAG, "bitmap1:"+b.getWidth ()+" "+b.getHeight ());

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();


		int cutX = (width1 - width)/2;
		int cutY = (height1 - height) / 2;

		return Bitmap.createBitmap(b, cutX, cutY, width, height, null, false);
	}

	/**
	 * Cuts the centered square of side height, so width must be at least height. Example: 640x480
	 * gives the 480x480 square starting at x = 80.
	 */
	private Bitmap cropBitmap(Bitmap b) {
		int width = b.getWidth(), height = b.getHeight();
		int cutPoint = (width - height)/2;
		return Bitmap.createBitmap(b, cutPoint, 0, height, height, null, false);
	}

    /**
     * The output is height x height, and the circle's diameter is min(width, height); callers pass
     * cropBitmap's square, where both equal the side. The canvas is rotated by rotation degrees
     * about the output's center before the shader draws the circle. Pixels outside the circle stay
     * transparent.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap, float rotation) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int diameter = Math.min(width, height);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap output = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.rotate(rotation, bitmap.getHeight()/2, bitmap.getHeight()/2);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
        return output;
    }

	Bitmap  finalBmpBitmap;
	/**
	 * 画两张实况图
	 *
	 * @param left 第一张图
	 * @param right 第二张图，画在第一张图的右侧
	 */
	public Bitmap combineBitmaps(Bitmap left,Bitmap right){
		Bitmap comBitmap= Bitmap.createBitmap(left.getWidth(), left.getHeight(), left.getConfig());
		Canvas canvas=new Canvas(comBitmap);
		canvas.drawBitmap(left,0,0,null);
		canvas.drawBitmap(right,left.getWidth(),0,null);
		return comBitmap;
	}
	/**
	 * 将第二张图水平居中画在第一张图上
	 * @param base 底图
	 * @param overlay 居中叠加的图
	 * @return 合并后的图，底图为null时返回null
	 */

	public static Bitmap combineBitmap(Bitmap base, Bitmap overlay){
//按正中间合并
		if (base == null) {
			return null;
		}

		int baseWidth = base.getWidth();
		int baseHeight = base.getHeight();
		int overlayWidth = overlay.getWidth();
		int overlayHeight = overlay.getHeight();
		Log.e (TAG,"bmp width height"+baseWidth+" "+baseHeight+" "+overlayWidth+" "+overlayHeight);
		Bitmap bmp = Bitmap.createBitmap (baseWidth, baseHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);


		Matrix matrix = new Matrix();
		canvas.drawBitmap(base, 0, 0, null);

		// The overlay is centered only horizontally and sits at the top, e.g. a 1920-wide overlay
		// on a 2560-wide base lands at x = 320, y = 0.
		canvas.drawBitmap(overlay, (baseWidth-overlayWidth)/2,0, null);
		canvas.save();
		canvas.restore();
		return bmp;
	}

	/**
	 * Recording worker that runs while isRecording holds. It asks the native side for one YUV
	 * frame in the encoder's pixel format at the recording size, 800x800 for 400x400 streams. That
	 * size matches the bitmaps the frame loop pushes. Each frame is queued to MediaVideoEncoder;
	 * an empty result waits 20 ms.
	 */
	private void doExecuteConvert() {
		EXECUTOR.execute (new Runnable () {
			@Override
			public void run() {
				while (isRecording) {
					byte[] yuv;
					if(mVideoWidth==400&&mVideoHeight==400)
						yuv = mNativeLibs.convertBMP2YUV (MediaVideoEncoder.getPixelFormat(),800,800);
					else
						yuv = mNativeLibs.convertBMP2YUV (MediaVideoEncoder.getPixelFormat(), mVideoWidth, mVideoHeight);
					if (yuv != null && yuv.length > 0) {
						mVideoEncoder.queueYUVData(yuv);
						// mDumpYuv is a one-shot flag that dumps a single raw YUV frame next to the
						// video path, with "mp4" replaced by "yuv".
						if(mDumpYuv){
							mDumpYuv=false;
							File dataFile=new File (PathConfig.getVideoPath ().replace ("mp4","yuv"));
							FileOutputStream fb = null;
							try {
								dataFile.createNewFile();
								fb = new FileOutputStream(dataFile);
								fb.write(yuv);
								fb.close();
							} catch (IOException e) {
							}
						}
					} else
						SystemClock.sleep (20);
				}
			}
		});
	}

private int mFrameRate=0;
	/**
	 * Replaced by startRecord and by every recorded frame with a bitmap of the recording size.
	 */
	Bitmap recordBaseBmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

	/**
	 * Reads width, height and duration from the finished file. It then builds a MediaStore row
	 * under a Movies subfolder with the file name, sizes, byte length and timestamps, DATE_TAKEN
	 * in milliseconds and DATE_MODIFIED in seconds. The row is inserted and writeFile does the
	 * copy. A missing metadata key makes Integer.parseInt throw NumberFormatException, which is
	 * not caught here.
	 */
	private void insertVideo(final String videoPath, final Context context) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(videoPath);
        int videowidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoheight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int videoDuration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
		long nowMs = System.currentTimeMillis();
		File f=new File(videoPath);
		String filename=f.getName();
		String displayname=f.getName();
		ContentValues values = new ContentValues(9);
		values.put(MediaStore.Video.Media.TITLE, filename);
		values.put(MediaStore.Video.Media.DISPLAY_NAME, displayname);
		values.put(MediaStore.Video.Media.DATE_TAKEN, nowMs);
		values.put(MediaStore.Video.Media.DATE_MODIFIED, nowMs / 1000);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.WIDTH, videowidth); // 视频宽
        values.put(MediaStore.Video.Media.HEIGHT, videoheight); // 视频高
		values.put(MediaStore.Video.Media.RESOLUTION, Integer.toString(videowidth) + "x" + Integer.toString(videoheight));
		values.put(MediaStore.Video.Media.SIZE, new File(videoPath).length());
        values.put(MediaStore.Video.Media.DURATION, videoDuration); // 视频时长
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES+"/JESHomeVideo");
		ContentResolver resolver = context.getContentResolver();
		final Uri uri = resolver.insert(Uri.parse(VIDEO_BASE_URI), values);
		writeFile(videoPath, values, resolver, uri);

	}
	//文件流形式copy文件
	private void writeFile(String videoPath, ContentValues values, ContentResolver resolver, Uri item) {
		OutputStream out = null;
		try {
			out = resolver.openOutputStream(item, "rw");
			Sink sink = Okio.sink(out);
			final BufferedSource source = Okio.buffer(Okio.source(new File(videoPath)));
			source.readAll(sink);
			source.close();
			values.put(MediaStore.Video.Media.IS_PENDING, 0);
			resolver.update(item, values, null, null);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				Cursor cursor = ctx.getContentResolver().query(item, null, null, null);
				if (cursor != null) {
					int count = cursor.getCount();
					cursor.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable ignore) {
				}
			}
		}
	}

/**
 * Content URI of the external video collection, the insert target in insertVideo.
 */
private static final String VIDEO_BASE_URI = "content://media/external/video/media";
}
