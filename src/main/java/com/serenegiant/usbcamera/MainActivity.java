/*
 * Runs the main live-view screen for a camera that arrives either over USB as a UVC device
 * (Apps.mStreamType 1) or as a WiFi stream drawn by StreamSelf (type 2), and switches the visible
 * preview between the two. Button clicks, the USB key-polling thread and messages from StreamSelf
 * and Apps.cmdSocket all end up in mOnClickListener or the Handler named handler. These send
 * numbered commands through Apps.cmdSocket and update icons, zoom and recording state. onCreate
 * builds the widgets, the USB handler and the stream, then starts a 500 ms poll; onStart registers
 * USB and starts the stream, and onStop and onDestroy tear them down. Fields such as
 * mNotRecording, mPwm, mUvcMode and the three slot paths are shared by click, message and thread
 * code, so a change to one path must keep the others consistent.
 */
package com.serenegiant.usbcamera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.opcom.carev2.R;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.UVCCameraTextureView;
import com.norretro.ralvator.photoview.PhotoView;
import com.norretro.ralvator.photoview.PhotoViewAttacher;
import com.norretro.ralvator.util.AppLanguage;
import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.FileDataManager;
import com.norretro.ralvator.util.FormatParser;
import com.norretro.ralvator.util.HandlerParams;
import com.norretro.ralvator.util.MyDateUtils;
import com.norretro.ralvator.util.PathConfig;
import com.norretro.ralvator.util.Preferences;
import com.norretro.ralvator.util.RecordTimer;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.util.SoundPlay;
import com.norretro.ralvator.util.UserAccountManager;
import com.norretro.ralvator.util.VoiceManager;
import com.norretro.ralvator.views.AgreementDialog;
import com.norretro.ralvator.views.BrightImageView;
import com.norretro.ralvator.views.QMUITouchableSpan;
import com.norretro.ralvator.views.RecycleViewAdapter;
import com.norretro.ralvator.views.SwitchConfig;
import com.norretro.ralvator.views.VerticalViewPagerFixed;
import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.MLRTCTime;
import com.rennedor.nativelibs.NativeLibs;
import com.rennedor.nativelibs.StreamSelf;
import com.norretro.ralvator.views.MySurfaceView1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CameraDialog.CameraDialogParent so the device picker dialog can reach mUSBMonitor
 * through getUSBMonitor and report a cancel through onDialogResult, which unchecks the camera
 * toggle.
 */
public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent {
	private static final boolean DEBUG = true;
	private static final String TAG = "MainActivity";
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
	 * that carries a different code.
	 */
	private static final int PERMISSION_REQUESTCODE = 0;

	/**
	 * Becomes true once USBMonitor.requestPermission returns true for the attached device, and
	 * setDefaultUsbDevice skips asking again while it holds; onDisconnect clears it so the next
	 * attach asks afresh.
	 */
	private boolean mHasRequest = false;
	/** The thread that reads the USB camera's keys; set on each connect. */
	private volatile Thread mKeyThread;
	/**
	 * Starts true and turns false when a permission result contains any denial, after which
	 * neither a USB attach nor accepting the agreement requests permissions again.
	 */
	private boolean isNeedCheck = true;
	/**
	 * Taken from Apps in the constructor; doSnapshot uses it to build the per-user folder that
	 * snapshots are written to.
	 */
	private FileDataManager mFileDataManagerHandler;
	private float mRotation = 1.0f;
	/**
	 * The 500 ms poll created in onCreate; the null check there keeps it to one per instance, and
	 * onDestroy cancels it.
	 */
	private Timer timer;
	/**
	 * Index into mZoom for the WiFi view scale; the zoom buttons keep it within 0 to 6, initWidget
	 * restores it from Preferences, and the child/adult toggle sets it to 5 or 0.
	 */
	private int mIndex = 0;
	/**
	 * Step of the three-step light preset cycle of iv_mode, going 0, 1, 2 and back to 0; btn_mode
	 * resets it to 0 whenever it switches preset tables.
	 */
	private int mMode = 0;
	/**
	 * Index into mOtgZoom for the USB view scale, kept within 0 to 6 by the zoom buttons and saved
	 * with Preferences.setOtgScale.
	 */
	private int mOtgIndex = 0;
	/**
	 * Brightness value sent with command 4114 by the light buttons, moved in steps of 20 between 0
	 * and 100; the mode presets set it and REMOTE_VALUE_PWM messages overwrite it with the
	 * device's value.
	 */
	private int mPwm = 0;
	/**
	 * Whether the top and bottom bars are visible; a tap on either preview view flips it and both
	 * bars follow.
	 */
	private boolean isViewShow = true;
	boolean isLongClickModule = false;
	/**
	 * Shared ImageLoader instance; initWidget initialises it with the default configuration before
	 * SamplePagerAdapter loads any photo through it.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Fetches the shared FileDataManager while the activity object is built, before onCreate, so
	 * doSnapshot can use it with no further setup.
	 */
	public MainActivity() {
		mFileDataManagerHandler = Apps.getFileDataManagerHandler();
	}

	/**
	 * Display width and height in pixels read in onCreate; screenHeight drives the square sizes
	 * below, such as the enlarged mode grid cell (screenHeight/2) and the WiFi view height.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Toggled by every take-video click in both stream modes and by REMOTE_TAKE_RECORD; for USB,
	 * takeVideo itself decides start or stop from mCameraHandler.isRecording.
	 */
	private boolean mNotRecording = true;
	/**
	 * State of the iv_lock toggle; child sets mIndex to 5 (scale 3.0) and adult sets it to 0
	 * (scale 1.0).
	 */
	private boolean isAdultMode = true;
	/**
	 * Visibility state of layout_led, the panel holding the three colour sliders; btn_led flips
	 * it.
	 */
	private boolean isLedHidden = true;
	/**
	 * Picks which preset table iv_mode cycles through; both tables send the same 4117 mode numbers
	 * and differ in some of the 4114, 4115 and 4116 values.
	 */
	private boolean isModeA = true;

	/**
	 * Lets the not-connected panel be shown once; message 12 clears it when it shows the panel,
	 * and message 13 or GET_BATTERY sets it again.
	 */
	private boolean mShowTips = true;
	/**
	 * When true, the next message 13 or GET_BATTERY pushes the phone clock to the device once on a
	 * background thread; onStart, onStop and the not-connected panel set it again so each
	 * reconnection resyncs the clock.
	 */
	private boolean mSetTime = true;
	/**
	 * Rotation in degrees applied to the WiFi view by btn_Rotate, stepping 0, 90, 180, 270 and
	 * wrapping back to 0.
	 */
	private int mRotate = 0;
	/**
	 * Slot number (1, 2 or 3) that ModeRunnable1 fills with the newest photo; the SET_OK2 steps
	 * set it before posting that runnable.
	 */
	private int mMode1 = 0;
	private int mTakePhoto = 0;
	private int mValue = 0;
	/**
	 * Zoom value passed to the USB camera's setZoom; the long-press and three-shot code cycle it
	 * 1, 2, 3 and back to 1, and a value of 8 jumps to 2. onOpen and onDisconnect reset it to 1.
	 */
	private int mUvcMode = 1;
	/**
	 * Next slot ModeRunnable2 fills; each run advances it 1 to 2 to 3 and back to 1, and every USB
	 * photo start resets it to 1.
	 */
	private int mUvcMode1 = 1;

	/**
	 * Blink phase of the recording indicator; RecRunnable flips it on each run to alternate the
	 * pressed icon with the red dot and the normal icon without it.
	 */
	private boolean IsIconRecNormal=false;//false熄灭


	/**
	 * Scale factors for the WiFi views indexed by mIndex; entry 5 (3.0) is the child-mode scale
	 * and entry 0 (1.0) the adult one.
	 */
	private float[] mZoom = {
			1.0f, 1.4f, 1.8f, 2.0f, 2.5f, 3.0f, 3.5f,4.0f
	};
	/**
	 * Scale factors applied to both X and Y of the USB texture view, indexed by mOtgIndex.
	 */
	private float[] mOtgZoom = {
			1.0f, 1.4f, 1.8f, 2.0f, 2.5f, 3.0f, 3.5f,4.0f
	};
	/**
	 * Static, so its value is shared by every instance of this activity rather than kept per
	 * screen.
	 */
	private static boolean mStarted=true;

	/**
	 * Runs the short UI timeouts: hiding the zoom and mode labels and filling the photo slots. It
	 * is created while the activity object is built, so it uses the main looper.
	 */
	final Handler handler1 = new Handler();

	/**
	 * Each run swaps the icon and red-dot state and reposts itself on handler after 1500 ms, so
	 * the blinking goes on until a stop path calls handler.removeCallbacks(RecRunnable); every
	 * starter removes it before posting so only one loop runs.
	 */
	Runnable RecRunnable=new Runnable(){

		@Override
		public void run() {

				if (IsIconRecNormal) {
					IsIconRecNormal = false;
					iv_Main_TakeVideo.setImageResource(R.drawable.rec_press);
					mRecordPoint.setVisibility(View.VISIBLE);

				}else{
					IsIconRecNormal = true;
					mRecordPoint.setVisibility(View.GONE);
					iv_Main_TakeVideo.setImageResource(R.drawable.rec_normal);
				}
				handler.postDelayed(this, 1500);

		}
	};

	/**
	 * Shows the capture icon and the capture overlay for one second, then restores both; the
	 * restore is posted on the photo button, so it runs on the UI thread even when called from the
	 * key-polling block.
	 */
	private void SnapshotIconAnimation(){
		iv_Main_TakePhoto.setImageResource(R.drawable.camera_on);
		Menu_record_camera.setVisibility(View.VISIBLE);

		iv_Main_TakePhoto.postDelayed(new Runnable() {
			@Override
			public void run() {
				iv_Main_TakePhoto.setImageResource(R.drawable.mian_camera_state);
				Menu_record_camera.setVisibility(View.GONE);
			}
		},1000);
	}

	/**
	 * Hides the mode label; posted 1500 ms after a mode message shows it, replacing any earlier
	 * pending hide.
	 */
	Runnable ModeRunnable=new Runnable() {
		@Override
		public void run() {
			tv_mode.setVisibility(View.GONE);
		}
	};
	/**
	 * Used by the USB three-shot capture. 500 ms after each shot it rebuilds the photo list and
	 * puts the last entry in the slot given by mUvcMode1: slot 1 in iv_mode1 and iv_mode4, slot 2
	 * in iv_mode2 and iv_mode5, slot 3 in iv_mode3 and iv_mode6. It keeps the path for that slot's
	 * click. An empty folder leaves the slots and mUvcMode1 unchanged.
	 */
	Runnable ModeRunnable2=new Runnable() {
		@Override
		public void run() {
			tv_mode.setVisibility(View.GONE);
			PlaybackActivity.photoList= PathConfig.getImagesList(new File(PathConfig.getRootPath()+PathConfig.getPhotosPath()));
			Log.e(TAG, "mMode1== "+ mUvcMode1);
			if (PlaybackActivity.photoList.size()!=0){
				// Starting from 1 after a photo start, three runs fill slots 1, 2 and 3 and leave
				// the counter back at 1 for the next set.
				if ( mUvcMode1 == 1) {
					mUvcMode1 = 2;
					mode1path=PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-1);
					Bitmap mBitmap=BitmapFactory.decodeFile(mode1path);
					iv_mode1.setImageBitmap(mBitmap);
					iv_mode4.setImageBitmap(mBitmap);
					layout_photo.setVisibility(View.VISIBLE);
				}else if(mUvcMode1 == 2){
					mUvcMode1 = 3;
					mode2path=PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-1);
					Bitmap mBitmap=BitmapFactory.decodeFile(mode2path);
					iv_mode2.setImageBitmap(mBitmap);
					iv_mode5.setImageBitmap(mBitmap);
					layout_photo.setVisibility(View.VISIBLE);
				}else {
					mUvcMode1 = 1;
					mode3path=PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-1);
					Bitmap mBitmap=BitmapFactory.decodeFile(mode3path);
					iv_mode3.setImageBitmap(mBitmap);
					iv_mode6.setImageBitmap(mBitmap);
					layout_photo.setVisibility(View.VISIBLE);
				}
			}

		}
	};
	/**
	 * WiFi counterpart of ModeRunnable2: it fills the slot named by mMode1, which the SET_OK2
	 * steps set just before posting it, and it never advances mMode1 itself.
	 */
	Runnable ModeRunnable1=new Runnable() {
		@Override
		public void run() {
			tv_mode.setVisibility(View.GONE);
			PlaybackActivity.photoList= PathConfig.getImagesList(new File(PathConfig.getRootPath()+PathConfig.getPhotosPath()));
			Log.e(TAG, "mMode1== "+ mMode1);
			if (PlaybackActivity.photoList.size()!=0){
				if ( mMode1 == 1) {


					mode1path=PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-1);
					Bitmap mBitmap=BitmapFactory.decodeFile(mode1path);
					iv_mode1.setImageBitmap(mBitmap);
					iv_mode4.setImageBitmap(mBitmap);
					layout_photo.setVisibility(View.VISIBLE);
				}else if(mMode1 == 2){
					mode2path=PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-1);
					Bitmap mBitmap=BitmapFactory.decodeFile(mode2path);
					iv_mode2.setImageBitmap(mBitmap);
					iv_mode5.setImageBitmap(mBitmap);
					layout_photo.setVisibility(View.VISIBLE);
				}else {
					mode3path=PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-1);
					Bitmap mBitmap=BitmapFactory.decodeFile(mode3path);
					iv_mode3.setImageBitmap(mBitmap);
					iv_mode6.setImageBitmap(mBitmap);
					layout_photo.setVisibility(View.VISIBLE);
				}
			}

		}
	};
	private static Timer timer1;

	private Button btn_m1;
	private Button btn_m2;
	private Button btn_m3;
	private Button btn_mode;
	private TextView tv_mode;
	private RelativeLayout layout_no_connect;
	private SeekBar seekbarwpwm,seekbarbpwm,seekbarrpwm;
	private Button btn_yes,btn_no,btn_Rotate;
	private Button btn_led;
	private ImageView iv_mode1,iv_mode2,iv_mode3,iv_mode4,iv_mode5,iv_mode6;
	private LinearLayout topmBar,bottomBar;
	private RelativeLayout layout2,layout1;

	private LinearLayout layout_image,layout_photo;
	private TextView text,Menu_Date,Menu_Time,image_text,text_w,text_b,text_r;
	private RelativeLayout layout_led;
	private ImageView iv_lock;
	private ImageView iv_mian_light_up;
	private ImageView  iv_main_light_down;
	private ImageView iv_mian_mute;
	private ImageView main_Battery,iv_Main_SetCircular;
	private ImageView Menu_record_camera,mRecordPoint,iv_menu;//菜单栏
	private ImageView iv_mian_enlarge, iv_mian_narrow;
	private ImageView iv_mode;
	private ImageView iv_Main_TakePhoto, iv_Main_TakeVideo,iv_Main_PlayBack;//拍照视频
	private TextView txt_Main_FPS,tv_mian_zomm,tv_Main_RecordTime;
	private BrightImageView iv_Main_RotateLeft,iv_Main_RotateRight,iv_Main_Rotate, iv_Main_Split_screen;
	private VerticalViewPagerFixed mian_viewpager;

	private RecordTimer mRecordTimer;
	private CmdSocket.CmdParams mCmdParams;
	protected static final int SETTINGS_HIDE_DELAY_MS = 2500;
	private USBMonitor mUSBMonitor;
	private UVCCameraHandler mCameraHandler;
	/**
	 * Fallback 640x480 preview size for initUVC when no stored size fits, and the size of
	 * previewBitmap.
	 */
	private static final int PREVIEW_WIDTH = 640;
	private static final int PREVIEW_HEIGHT = 480;
	private static final int PREVIEW_MODE = 1;
	/**
	 * Being false, every createHandler call in this class passes 1 as the encoder type argument.
	 */
	private static final boolean USE_SURFACE_ENCODER = false;
	private MySurfaceView1 mWiFiSurfaceView;
	private MySurfaceView1 mLiveview;
	private ToggleButton mCameraButton;
	private CameraViewInterface mUVCCameraView;
	private UVCCameraTextureView mUVCCameraTextureView;
	/**
	 * Static list parsed from the camera's supported-format JSON in onOpen; since it outlives the
	 * activity, initUVC can use a list from an earlier connection to create the handler at the
	 * stored default resolution.
	 */
	public static ArrayList<FormatParser.PreviewSize> mPreviewSizes;
	/**
	 * Parses the supported-size JSON in onOpen; initUVC throws if it cannot be created.
	 */
	private FormatParser mFormatParser;
	private StreamSelf mStreamSelf;

	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * finishes the activity.
	 */
	private long mKeyTime;
	private long touchTime;

	/**
	 * Limits the agreement dialog to one showing per instance, since onWindowFocusChanged runs on
	 * every focus change.
	 */
	private boolean mAgreementPending=true;
	/**
	 * Sends the white slider's value only when a drag ends, as command 4114 with pwm_value set to
	 * the progress, posted to the UI queue through tv_Main_RecordTime. It reuses the shared
	 * mCmdParams instead of making a new one, so mCmdParams must already be non-null; the 500 ms
	 * poll assigns a fresh one on each tick.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListenerWhite = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			final int  seekbar=seekBar.getProgress();
			text_w.setText("白灯："+seekbar);
			tv_Main_RecordTime.post(new Runnable() {
				@Override
				public void run() {
					mCmdParams.cmdType = 4114;
					mCmdParams.pwm_value = seekbar;
					Apps.cmdSocket.sendCommand(mCmdParams);

				}
			});


		}

	};



	/**
	 * Same pattern as the white slider, writing the label text_r and sending command 4115.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListenerRed = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			final int  seekbar=seekBar.getProgress();
			text_r.setText("红灯："+seekbar);
			tv_Main_RecordTime.post(new Runnable() {
				@Override
				public void run() {
					mCmdParams.cmdType = 4115;
					mCmdParams.pwm_value = seekbar;
					Apps.cmdSocket.sendCommand(mCmdParams);

				}
			});


		}

	};

	/**
	 * Same pattern as the white slider, writing the label text_b and sending command 4116.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListenerBlue = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			final int  seekbar=seekBar.getProgress();
			text_b.setText("蓝灯："+seekbar);
			tv_Main_RecordTime.post(new Runnable() {
				@Override
				public void run() {
					mCmdParams.cmdType = 4116;
					mCmdParams.pwm_value = seekbar;
					Apps.cmdSocket.sendCommand(mCmdParams);

				}
			});


		}

	};

	/**
	 * One listener for every clickable widget on the screen, dispatching on the view id.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {

			// The click sound plays before the switch, so it is heard even when a case then
			// returns without acting.
			VoiceManager.clickVoice(MainActivity.this, new VoiceManager.ActionListeners() {
				@Override
				public void afterComplete() {
				}
			});


			switch (view.getId()) {
				case R.id.iv_Main_TakePhoto:
					// The click is dropped only when both hold: the WiFi device has missed at
					// least one battery answer and the USB camera is not open.
					if(Apps.mNoAnswerTicks !=0&&!mCameraHandler.isOpened()){
						break;
					}
					SnapshotIconAnimation();
					// USB path. With Apps.mSetMSISnap set, a background thread takes three shots,
					// each after stepping the camera zoom and waiting 500 ms; otherwise a single
					// capture is made.
					if(Apps.mStreamType == 1){
						// Both counters restart at 1 so the three shots fill slots 1, 2 and 3 in
						// order.
						mUvcMode=1;
						mUvcMode1=1;
						if (Apps.mSetMSISnap){
							if (mCameraHandler != null) {
								mCameraHandler.getUVCCamera().resetZoom();
								// Runs off the UI thread because every pass sleeps 500 ms;
								// takePhoto, the shutter sound and the handler posts are all
								// called from this thread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Starting from mUvcMode 1, the three passes set zoom 2, 3
										// and then 1 with one photo each; a start value of 8 would
										// go to 2. mMode1 follows mUvcMode, but ModeRunnable2
										// chooses slots by mUvcMode1.
										for (int i=1;i<4;i++){
											if (mUvcMode == 1) {
												mUvcMode = 2;
												mMode1 = 2;

											} else if (mUvcMode == 2) {
												mUvcMode = 3;
												mMode1 = 3;

											} else if (mUvcMode == 3) {
												mUvcMode = 1;
												mMode1 = 1;

											} else if (mUvcMode == 8) {
												mUvcMode = 2;
												mMode1 = 2;

											}
											mCameraHandler.getUVCCamera().setZoom(mUvcMode);
											SystemClock.sleep(500);
											takePhoto();
											VoiceManager.shotVoice(MainActivity.this, new VoiceManager.ActionListeners() {
												@Override
												public void afterComplete() {

												}
											});
											// Each pass posts ModeRunnable2 for 500 ms later,
											// which shows the newest file in the next slot.
											handler1.postDelayed(ModeRunnable2, 500);

											Log.e(TAG, "mMode1: "+mUvcMode );
										}

									}
								}).start();

							}
						}else {
							// Single USB capture when the three-shot option is off.
							takePhoto();
							VoiceManager.shotVoice(MainActivity.this, new VoiceManager.ActionListeners() {
								@Override
								public void afterComplete() {

								}
							});
						}

						Log.e("aaaa","takePhoto");

					}else {
						// WiFi path. With the three-shot option, command 4121 with pwm_mode 1
						// starts the sequence that the SET_OK2 handler continues with 4121 for
						// modes 2 and 3; without it one frame is saved from the stream.
						if (Apps.mSetMSISnap){
							// A fresh CmdParams is built here, so fields set by earlier commands
							// do not carry into this one.
							mCmdParams = Apps.cmdSocket.new CmdParams();
							mCmdParams.cmdType = 4121;
							mCmdParams.pwm_mode = 1;
							Apps.cmdSocket.sendCommand(mCmdParams);
						}else {
							mStreamSelf.takePhoto();
							// The UI thread waits 500 ms before rereading the photo folder and
							// refreshing the pager adapter.
							SystemClock.sleep(500);
							PlaybackActivity.photoList= PathConfig.getImagesList(new File(PathConfig.getRootPath()+PathConfig.getPhotosPath()));
							viewPagerAdapter.notifyDataSetChanged();
						}

					}
					break;
				case R.id.iv_Main_TakeVideo:
					// Same dropped-click rule as the photo button. mNotRecording picks start or
					// stop, and for USB both branches call takeVideo, which starts or stops by the
					// handler's own recording state.
					if (Apps.mNoAnswerTicks !=0&&!mCameraHandler.isOpened()){
						break;
					}
					if (mNotRecording) {
						mNotRecording = false;
						if(Apps.mStreamType ==  1){
							takeVideo();
						}else {
							// RecRunnable is removed before posting so a second start cannot run
							// two blink loops at once.
							handler.removeCallbacks(RecRunnable);
							handler.post(RecRunnable);
							mStreamSelf.startRecord();
							// Menu and playback are locked during WiFi recording and unlocked by
							// each stop path: this click, RECORD_STOP, REMOTE_TAKE_PHOTO and the
							// remote record toggle.
							iv_menu.setImageResource(R.drawable.menu_lock);
							iv_Main_PlayBack.setImageResource(R.drawable.playback_lock);
							iv_menu.setEnabled(false);
							iv_Main_PlayBack.setEnabled(false);
						}

					} else {
						// Stop branch: the blink loop ends and the indicator and icon are reset
						// before the stream or camera stops recording.
						handler.removeCallbacks(RecRunnable);
						mNotRecording = true;
						mRecordPoint.setVisibility(View.GONE);//红色指示灯消失
						iv_Main_TakeVideo.setImageResource(R.drawable.rec_normal);
						if(Apps.mStreamType ==  1){
							takeVideo();
						} else {
							mStreamSelf.stopRecord();
							iv_Main_PlayBack.setImageResource(R.drawable.mian_play_back_state);
							iv_menu.setImageResource(R.drawable.menu_normal_state);
							iv_menu.setEnabled(true);
							iv_Main_PlayBack.setEnabled(true);
						}

					}

					break;

				case R.id.iv_Main_Playback:
					// startIntent stops the stream at once and finishes this activity 300 ms
					// later, so the next screen does not return here through the back stack.
					startIntent(PlayActivity.class);
					break;


				case R.id.iv_Main_Setting:
					// The settings screen depends on the stream type: the USB settings for type 1,
					// the WiFi settings for any other value.
					if (Apps.mStreamType == 1){
						startIntent(SetActivity.class);
					}else{
						startIntent(WiFiSetActivity.class);
					}

					break;

				case R.id.camera_view:

					// Tapping either preview view hides or shows both bars together through
					// isViewShow.
					if (isViewShow) {

						isViewShow = false;
						bottomBar.setVisibility(View.INVISIBLE);
						topmBar.setVisibility(View.INVISIBLE);

					} else {
						isViewShow = true;
						bottomBar.setVisibility(View.VISIBLE);
						topmBar.setVisibility(View.VISIBLE);
					}

					break;
				case R.id.wifi_view:

					if (isViewShow) {

						isViewShow = false;
						bottomBar.setVisibility(View.INVISIBLE);
						topmBar.setVisibility(View.INVISIBLE);

					} else {
						isViewShow = true;
						bottomBar.setVisibility(View.VISIBLE);
						topmBar.setVisibility(View.VISIBLE);
					}

					break;

				case R.id.iv_Main_RotateLeft:

					// setLeftRotate changes the texture view's own rotate value, and the switch
					// copies it into View.setRotation; any value other than 0, 90, 180 or 270
					// leaves the view rotation as it was.
					mUVCCameraTextureView.setLeftRotate();

					switch (mUVCCameraTextureView.getRotate()) {
						case 0:
							mUVCCameraTextureView.setRotation(0);

							break;
						case 90:
							mUVCCameraTextureView.setRotation(90);

							break;
						case 180:
							mUVCCameraTextureView.setRotation(180);

							break;
						case 270:
							mUVCCameraTextureView.setRotation(270);

							break;
					}


					break;
				case R.id.iv_Main_RotateRight:

					// Same mapping as rotate-left, applied after setRotate changes the stored
					// value.
					mUVCCameraTextureView.setRotate();
					switch (mUVCCameraTextureView.getRotate()) {
						case 0:
							mUVCCameraTextureView.setRotation(0);

							break;
						case 90:

							mUVCCameraTextureView.setRotation(90);

							break;
						case 180:

							mUVCCameraTextureView.setRotation(180);
							break;
						case 270:

							mUVCCameraTextureView.setRotation(270);
							break;
					}

					break;
				case R.id.iv_Main_SetCircular:
					// Circular mode flips Apps.mSetCircular and the outline clipping of both
					// surface views. Turning it off also resets both views' degree to 0; turning
					// it on with the three-shot option shrinks the live view and the mode grid to
					// _35sdp cells beside the top bar.
					if(Apps.mSetCircular){
						Apps.mSetCircular=false;
						mWiFiSurfaceView.setDegree(0);
						mLiveview.setDegree(0);
						iv_Main_SetCircular.setImageResource(R.drawable.iv_main_circular1);
						mWiFiSurfaceView.setClipToOutline(false);
						mLiveview.setClipToOutline(false);
					}else {
						Apps.mSetCircular=true;
						iv_Main_SetCircular.setImageResource(R.drawable.iv_main_circular);
						mWiFiSurfaceView.setClipToOutline(true);
						mLiveview.setClipToOutline(true);
						if (Apps.mSetMSISnap){
							LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									(int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp));
							layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
							layout1.setLayoutParams(layoutParams3);
							layout2.setLayoutParams(layoutParams3);
							android.widget.RelativeLayout.LayoutParams layoutParams0 = new android.widget.RelativeLayout.LayoutParams(
									(int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp), (int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp));
							mLiveview.setLayoutParams(layoutParams0);
							mLiveview.setOutlineProvider(new TextureVideoViewOutlineProvider((int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp) / 2, true));

							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
									(int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp), (int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp));
							layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.liveview);
							iv_mode4.setLayoutParams(layoutParams);

							RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
									(int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp), (int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp));
							layoutParams1.addRule(RelativeLayout.BELOW, R.id.liveview);

							iv_mode5.setLayoutParams(layoutParams1);

							RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
									(int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp), (int) getResources().getDimension(com.intuit.sdp.R.dimen._35sdp));
							layoutParams2.addRule(RelativeLayout.BELOW, R.id.liveview);
							layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.iv_mode5);
							iv_mode6.setLayoutParams(layoutParams2);
							RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams4.addRule(RelativeLayout.RIGHT_OF, R.id.topmBar);
							layout_photo.setLayoutParams(layoutParams4);
						}


					}

					break;
				case R.id.iv_menu:

					startIntent(MenuActivity.class);

					break;

				case R.id.iv_lock:
					// Only the WiFi view is scaled here; the live view and the saved zoom index
					// are left alone, and the mode label hides after 3 s.
					if (isAdultMode) {
						isAdultMode = false;
						iv_lock.setImageResource(R.drawable.iv_child);
						mIndex = 5;
						mWiFiSurfaceView.setmScale(mZoom[mIndex]);
						tv_mian_zomm.setText("Child Mode");
						tv_mian_zomm.setVisibility(View.VISIBLE);
						handler1.removeCallbacks(ZoomTipRunnable);
						handler1.postDelayed(ZoomTipRunnable,3000);
					} else {
						isAdultMode = true;
						iv_lock.setImageResource(R.drawable.iv_adult);
						mIndex = 0;
						mWiFiSurfaceView.setmScale(mZoom[mIndex]);
						tv_mian_zomm.setText("Adult Mode");
						tv_mian_zomm.setVisibility(View.VISIBLE);
						handler1.removeCallbacks(ZoomTipRunnable);
						handler1.postDelayed(ZoomTipRunnable,3000);

					}

					break;
				// For example mPwm 50 becomes 30, and 10 becomes 0 and stays there; unlike
				// light-up, the value changes at click time, before the delayed send.
				case R.id.iv_main_light_down:
					// The value moves in steps of 20 and stops at 0. The command is sent 100 ms
					// later.
					if(mPwm>0){
					mPwm = Math.max(mPwm - 20, 0);}
					tv_Main_RecordTime.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.e(TAG, "pwm: "+mPwm );
							mCmdParams = Apps.cmdSocket.new CmdParams();
							mCmdParams.cmdType = 4114;
							mCmdParams.pwm_value = mPwm;
							Apps.cmdSocket.sendCommand(mCmdParams);
						}
					}, 100);


					break;

				// The increment runs inside the delayed runnable, so two quick taps each add 20
				// when they run; from 90 one tap gives 100, and further taps resend 100.
				case R.id.iv_mian_light_up:
					tv_Main_RecordTime.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The limit is checked inside the delayed runnable. The value stops at
							// 100.
							if(mPwm<100) {
								mPwm = Math.min(mPwm + 20, 100);
							}
							Log.e(TAG, "pwm: "+mPwm );
							mCmdParams = Apps.cmdSocket.new CmdParams();
							mCmdParams.cmdType = 4114;
							mCmdParams.pwm_value = mPwm;
							Apps.cmdSocket.sendCommand(mCmdParams);
						}
					}, 100);


					break;
				case R.id.iv_mian_mute:
					// The stored mute flag is flipped and the icon for the new state is shown,
					// using the same pairing as initWidget: true shows iv_nomute.
					if (SwitchConfig.readMute(MainActivity.this)) {

						SwitchConfig.writeMute(false, MainActivity.this);
						iv_mian_mute.setImageResource(R.drawable.iv_mute);

					} else {
						SwitchConfig.writeMute(true, MainActivity.this);
						iv_mian_mute.setImageResource(R.drawable.iv_nomute);

					}

					break;
				case R.id.iv_mian_enlarge:
					// WiFi (type 2) zoom needs a decoded stream (StreamSelf.mVideoFormat above 0)
					// and stops at index 6; both WiFi views get the same scale and the index is
					// saved. Any other stream type zooms the USB texture view. Example: mIndex 2
					// becomes 3 and the label reads X2.0.
					if (Apps.mStreamType == 2) {//WiFi在线
						if (StreamSelf.mVideoFormat > 0 && mIndex < 6) {
							mIndex++;
							mWiFiSurfaceView.setmScale(mZoom[mIndex]);
							mLiveview.setmScale(mZoom[mIndex]);
							Preferences.setWifiScale(MainActivity.this, mIndex);
							tv_mian_zomm.setText("X" + mZoom[mIndex]);
							tv_mian_zomm.setVisibility(View.VISIBLE);
							zoomgone();
							handler1.removeCallbacks(ZoomTipRunnable);
							handler1.postDelayed(ZoomTipRunnable,3000);
						}
					}else {//otg
						if (mOtgIndex< 6) {
							mOtgIndex++;
							mUVCCameraTextureView.setScaleX(mOtgZoom[mOtgIndex]);
							mUVCCameraTextureView.setScaleY(mOtgZoom[mOtgIndex]);
							Preferences.setOtgScale(MainActivity.this,mOtgIndex);
							tv_mian_zomm.setText("X" + mOtgZoom[mOtgIndex]);
							tv_mian_zomm.setVisibility(View.VISIBLE);
							zoomgone();
							handler1.removeCallbacks(ZoomTipRunnable);
							handler1.postDelayed(ZoomTipRunnable,3000);
						}
					}



					break;
				case R.id.iv_mian_narrow:
					// Mirror of the enlarge case, stopping at index 0, which is scale 1.0.
					if (Apps.mStreamType == 2) {//WiFi在线
						if (StreamSelf.mVideoFormat > 0 && mIndex > 0) {
							mIndex--;
							mWiFiSurfaceView.setmScale(mZoom[mIndex]);
							mLiveview.setmScale(mZoom[mIndex]);
							Preferences.setWifiScale(MainActivity.this, mIndex);
							tv_mian_zomm.setText("X" + mZoom[mIndex]);
							tv_mian_zomm.setVisibility(View.VISIBLE);
							zoomgone();
							handler1.removeCallbacks(ZoomTipRunnable);
							handler1.postDelayed(ZoomTipRunnable,3000);
						}
					}else {//otg
						if (mOtgIndex > 0) {
							mOtgIndex--;
							mUVCCameraTextureView.setScaleX(mOtgZoom[mOtgIndex]);
							mUVCCameraTextureView.setScaleY(mOtgZoom[mOtgIndex]);
                            Preferences.setOtgScale(MainActivity.this,mOtgIndex);
							tv_mian_zomm.setText("X" + mOtgZoom[mOtgIndex]);
							tv_mian_zomm.setVisibility(View.VISIBLE);
							zoomgone();
							handler1.removeCallbacks(ZoomTipRunnable);
							handler1.postDelayed(ZoomTipRunnable,3000);						}
						}



					break;
				case R.id.iv_mode:
					// Each tap sends the next preset: the 4117 mode command at once, then 4114,
					// 4115 and 4116 values 100, 200 and 300 ms later, so they go out one at a time
					// in that order, and the icon for the step is shown. Table A step 0, for
					// example, sends mode 1 and then 100, 0 and 0.
					if (isModeA) {
						Log.e(TAG, "MODE A");

						if (mMode == 0) {
							mMode++;

                            iv_Main_TakeVideo.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCmdParams = Apps.cmdSocket.new CmdParams();
                                    mCmdParams.cmdType = 4117;
                                    mCmdParams.pwm_mode = 1;
                                    Apps.cmdSocket.sendCommand(mCmdParams);
                                }
                            });
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4114;
									mCmdParams.pwm_value = 100;
									Apps.cmdSocket.sendCommand(mCmdParams);
									// mPwm is updated with the preset so the light buttons carry
									// on from it.
									mPwm = 100;
								}
							}, 100);
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4115;
									mCmdParams.pwm_value = 0;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 200);
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4116;
									mCmdParams.pwm_value = 0;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 300);


							iv_mode.setImageResource(R.drawable.iv_mode2);
						} else if (mMode == 1) {
							mMode++;
                            iv_Main_TakeVideo.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCmdParams = Apps.cmdSocket.new CmdParams();
                                    mCmdParams.cmdType = 4117;
                                    mCmdParams.pwm_mode = 2;
                                    Apps.cmdSocket.sendCommand(mCmdParams);
                                }
                            });
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4114;
									mCmdParams.pwm_value = 50;
									Apps.cmdSocket.sendCommand(mCmdParams);
									mPwm =60;
								}
							}, 100);
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4115;
									mCmdParams.pwm_value = 100;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 200);
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4116;
									mCmdParams.pwm_value = 100;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 300);

							iv_mode.setImageResource(R.drawable.iv_mode3);
						} else if (mMode == 2) {
							mMode = 0;
                            iv_Main_TakeVideo.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCmdParams = Apps.cmdSocket.new CmdParams();
                                    mCmdParams.cmdType = 4117;
                                    mCmdParams.pwm_mode = 3;
                                    Apps.cmdSocket.sendCommand(mCmdParams);
                                }
                            });
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4114;
									mCmdParams.pwm_value = 0;
									Apps.cmdSocket.sendCommand(mCmdParams);
									mPwm = 0;
								}
							}, 100);
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4115;
									mCmdParams.pwm_value = 100;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 200);


							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4116;
									mCmdParams.pwm_value = 100;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 300);

							iv_mode.setImageResource(R.drawable.iv_mode4);
						}
					} else {
						Log.e(TAG, "MODE B");
						if (mMode == 0) {
							mMode++;
                            iv_Main_TakeVideo.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCmdParams = Apps.cmdSocket.new CmdParams();
                                    mCmdParams.cmdType = 4117;
                                    mCmdParams.pwm_mode = 1;
                                    Apps.cmdSocket.sendCommand(mCmdParams);
                                }
                            });
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4114;
									mCmdParams.pwm_value = 100;
									Apps.cmdSocket.sendCommand(mCmdParams);
									mPwm =100;
								}
							}, 100);
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4115;
									mCmdParams.pwm_value = 0;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 200);
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4116;
									mCmdParams.pwm_value = 0;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 300);

							iv_mode.setImageResource(R.drawable.iv_mode2);

						} else if (mMode == 1) {
							mMode++;
                            iv_Main_TakeVideo.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCmdParams = Apps.cmdSocket.new CmdParams();
                                    mCmdParams.cmdType = 4117;
                                    mCmdParams.pwm_mode = 2;
                                    Apps.cmdSocket.sendCommand(mCmdParams);
                                }
                            });
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4114;
									mCmdParams.pwm_value = 0;
									Apps.cmdSocket.sendCommand(mCmdParams);
									mPwm =0;
								}
							}, 100);
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4115;
									mCmdParams.pwm_value = 100;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 200);
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4116;
									mCmdParams.pwm_value = 0;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 300);
							iv_mode.setImageResource(R.drawable.iv_mode3);

						} else if (mMode == 2) {
							mMode = 0;
                            iv_Main_TakeVideo.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCmdParams = Apps.cmdSocket.new CmdParams();
                                    mCmdParams.cmdType = 4117;
                                    mCmdParams.pwm_mode = 3;
                                    Apps.cmdSocket.sendCommand(mCmdParams);
                                }
                            });
							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4114;
									mCmdParams.pwm_value = 0;
									Apps.cmdSocket.sendCommand(mCmdParams);
									mPwm =0;
								}
							}, 100);



							tv_Main_RecordTime.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4115;
									mCmdParams.pwm_value = 0;
									Apps.cmdSocket.sendCommand(mCmdParams);
								}
							}, 200);
                            tv_Main_RecordTime.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCmdParams = Apps.cmdSocket.new CmdParams();
                                    mCmdParams.cmdType = 4116;
                                    mCmdParams.pwm_value = 100;
                                    Apps.cmdSocket.sendCommand(mCmdParams);
                                }
                            }, 300);
							iv_mode.setImageResource(R.drawable.iv_mode4);
						}

					}
					break;


				case R.id.btn_mode:
					// Switches the preset table and restarts its cycle at step 0.
					if (isModeA) {
						isModeA = false;
						btn_mode.setText("模式B");
					} else {
						isModeA = true;
						btn_mode.setText("模式A");
					}
					mMode = 0;
					break;

				case R.id.btn_led:
					if (isLedHidden) {
						isLedHidden = false;
						layout_led.setVisibility(View.VISIBLE);
					} else {
						isLedHidden = true;
						layout_led.setVisibility(View.GONE);
					}
					break;
				case R.id.btn_m1:
					// These three buttons set PWM mode through a direct native call on the UI
					// thread, not through Apps.cmdSocket; a result above 0 counts as success.
					if (NativeLibs.nativeCmdSetPWMMode(1) > 0) {
						Toast.makeText(MainActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.btn_m2:
					if (NativeLibs.nativeCmdSetPWMMode(2) > 0) {
						Toast.makeText(MainActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.btn_m3:
					if (NativeLibs.nativeCmdSetPWMMode(3) > 0) {
						Toast.makeText(MainActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MainActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
					}
					break;

				case R.id.btn_no:
					// Dismisses the not-connected panel; the yes button opens the system WiFi
					// settings instead.
					layout_no_connect.setVisibility(View.GONE);
					break;
				case R.id.btn_yes:
					startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					break;
				case R.id.btn_Rotate:
					// Rotates only the WiFi view; the USB view uses the rotate-left and
					// rotate-right buttons.
					switch (mRotate) {
						case 0:
							mWiFiSurfaceView.setRotate(90);
							mRotate = 90;
							break;
						case 90:
							mWiFiSurfaceView.setRotate(180);
							mRotate = 180;
							break;
						case 180:
							mWiFiSurfaceView.setRotate(270);
							mRotate = 270;
							break;
						case 270:
							mWiFiSurfaceView.setRotate(0);
							mRotate = 0;
							break;
					}
					break;
				case R.id.iv_mode1:{
					// Opens this slot's photo on its own: PlayActivity.mDataSet is replaced by a
					// one-item list and the image screen gets position 0 and the path. Unlike
					// startIntent, this neither stops the stream nor finishes this activity.
					PlayActivity.mDataSet = new ArrayList<>();
					PlayActivity.mDataSet.add(new RecycleViewAdapter.Helper(false, FileDataManager.FileType.Image, mode1path, false));
					Intent intent=new Intent();
					intent.putExtra("mPosition",0);
					intent.putExtra("url",mode1path);
					intent.setClass(MainActivity.this,IamgeActivity.class);
					MainActivity.this.startActivity(intent);
					break;
				}
				case R.id.iv_mode2:{
					PlayActivity.mDataSet = new ArrayList<>();
					PlayActivity.mDataSet.add(new RecycleViewAdapter.Helper(false, FileDataManager.FileType.Image, mode2path, false));
					Intent intent=new Intent();
					intent.putExtra("mPosition",0);
					intent.putExtra("url",mode2path);
					intent.setClass(MainActivity.this,IamgeActivity.class);
					MainActivity.this.startActivity(intent);
					break;
				}
				case R.id.iv_mode3:{
					PlayActivity.mDataSet = new ArrayList<>();
					PlayActivity.mDataSet.add(new RecycleViewAdapter.Helper(false, FileDataManager.FileType.Image, mode3path, false));
					Intent intent=new Intent();
					intent.putExtra("mPosition",0);
					intent.putExtra("url",mode3path);
					intent.setClass(MainActivity.this,IamgeActivity.class);
					MainActivity.this.startActivity(intent);
					break;
				}
				case R.id.layout1:
				case R.id.layout2:{
					// The current state is read from iv_mode1's visibility. If visible, the small
					// slots and the WiFi view are hidden and the live view plus iv_mode4 to
					// iv_mode6 become a 2x2 grid of screenHeight/2 squares; otherwise the small
					// slots return and the grid goes back to _40sdp cells. On a 1080-pixel-high
					// screen each enlarged cell is 540 pixels.
					if (iv_mode1.getVisibility()==View.VISIBLE){
						mLiveview.setClipToOutline(false);
						iv_mode1.setVisibility(View.GONE);
						iv_mode2.setVisibility(View.GONE);
						iv_mode3.setVisibility(View.GONE);
						mWiFiSurfaceView.setVisibility(View.GONE);
						LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,screenHeight/2);
						layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
						layout1.setLayoutParams(layoutParams3);
						LinearLayout.LayoutParams layoutParams32 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,screenHeight/2);
						layoutParams32.gravity = Gravity.CENTER_HORIZONTAL;
						layout2.setLayoutParams(layoutParams32);

						RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams(
								screenHeight/2,screenHeight/2);
						layoutParams0.rightMargin=(int) getResources().getDimension(com.intuit.sdp.R.dimen._1sdp);
						layoutParams0.bottomMargin=(int) getResources().getDimension(com.intuit.sdp.R.dimen._1sdp);
						mLiveview.setLayoutParams(layoutParams0);
						mLiveview.setOutlineProvider(new TextureVideoViewOutlineProvider(screenHeight/2/2, true));
						// Clipping was turned off at the start of the branch and is turned back on
						// only when circular mode is set.
						if (Apps.mSetCircular){
							mLiveview.setClipToOutline(true);
						}

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								screenHeight/2,screenHeight/2);
						layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.liveview);
						layoutParams.leftMargin=(int) getResources().getDimension(com.intuit.sdp.R.dimen._1sdp);
						layoutParams.bottomMargin=(int) getResources().getDimension(com.intuit.sdp.R.dimen._1sdp);
						iv_mode4.setLayoutParams(layoutParams);

						RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
								screenHeight/2,screenHeight/2);
						layoutParams1.addRule(RelativeLayout.BELOW, R.id.liveview);
						layoutParams1.rightMargin=(int) getResources().getDimension(com.intuit.sdp.R.dimen._1sdp);
						layoutParams1.topMargin=(int) getResources().getDimension(com.intuit.sdp.R.dimen._1sdp);
						iv_mode5.setLayoutParams(layoutParams1);

						RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
								screenHeight/2,screenHeight/2);
						layoutParams2.addRule(RelativeLayout.BELOW, R.id.liveview);
						layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.iv_mode5);
						layoutParams2.leftMargin=(int) getResources().getDimension(com.intuit.sdp.R.dimen._1sdp);
						layoutParams2.topMargin=(int) getResources().getDimension(com.intuit.sdp.R.dimen._1sdp);
						iv_mode6.setLayoutParams(layoutParams2);
						RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL);
						layout_photo.setLayoutParams(layoutParams4);
					}else {
						mWiFiSurfaceView.setVisibility(View.VISIBLE);
						iv_mode1.setVisibility(View.VISIBLE);
						iv_mode2.setVisibility(View.VISIBLE);
						iv_mode3.setVisibility(View.VISIBLE);
						LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								(int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp));
						layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
						layout1.setLayoutParams(layoutParams3);
						layout2.setLayoutParams(layoutParams3);
						android.widget.RelativeLayout.LayoutParams layoutParams0 = new android.widget.RelativeLayout.LayoutParams(
								(int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp), (int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp));
						mLiveview.setLayoutParams(layoutParams0);
						mLiveview.setOutlineProvider(new TextureVideoViewOutlineProvider((int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp) / 2, true));

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								(int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp), (int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp));
						layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.liveview);
						iv_mode4.setLayoutParams(layoutParams);

						RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
								(int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp), (int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp));
						layoutParams1.addRule(RelativeLayout.BELOW, R.id.liveview);

						iv_mode5.setLayoutParams(layoutParams1);

						RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
								(int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp), (int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp));
						layoutParams2.addRule(RelativeLayout.BELOW, R.id.liveview);
						layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.iv_mode5);
						iv_mode6.setLayoutParams(layoutParams2);
						RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams4.addRule(RelativeLayout.RIGHT_OF, R.id.topmBar);
							layout_photo.setLayoutParams(layoutParams4);
					}
					break;
				}

			}
		}
	};

	//缩放提示
	Runnable ZoomTipRunnable=new Runnable() {
		@Override
		public void run() {
			tv_mian_zomm.setVisibility(View.GONE);
		}
	};

	//WIFI数据更新
	private Handler handler = new Handler(new Handler.Callback() {

		// Central message switch: StreamSelf and Apps.cmdSocket post here (initWiFi gives both
		// this handler), the 500 ms poll sends 77824 and the camera callback sends 4385. The
		// handler was created on the main thread, so every case runs there.
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				// mNoAnswerTicks counts 500 ms ticks of GET_BATTERY_FAIL since the last GET_BATTERY
				// message. Above 10, which is about 5 s, the not-connected tips show once until
				// message 13 or GET_BATTERY resets mShowTips.
				case 12:
					// Message 12 also sets Apps.flag1 and Apps.mSetScale, as onResume, onPause and
					// onStop do.
					Apps.flag1 = true;
					Apps.mSetScale = true;
					if (Apps.mNoAnswerTicks > 10) {
						if (mShowTips) {
							mShowTips = false;
							mSetTime = true;
							layout_no_connect.setVisibility(View.VISIBLE);
						}//显示Tips
					}

					break;
				// Device answered: the not-connected panel is hidden, the tips are re-armed and,
				// if mSetTime is still set, the clock is pushed once.
				case 13:
					mShowTips = true;
					layout_no_connect.setVisibility(View.GONE);
					if (mSetTime) {
						mSetTime = false;
						// The clock push runs on a new thread so the native call stays off the
						// main thread; Calendar months count from 0, hence the +1, so March (2) is
						// sent as 3.
						new Thread(new Runnable() {
							public void run() {
								Calendar calendar = Calendar.getInstance();
								int year = calendar.get(Calendar.YEAR);
								int month = calendar.get(Calendar.MONTH) + 1;
								int day = calendar.get(Calendar.DATE);
								int hour = calendar.get(Calendar.HOUR_OF_DAY);
								int minute = calendar.get(Calendar.MINUTE);
								int second = calendar.get(Calendar.SECOND);
								MLRTCTime rtctime = new MLRTCTime();
								rtctime.year = year;
								rtctime.month = month;
								rtctime.day = day;
								rtctime.hour = hour;
								rtctime.minute = minute;
								rtctime.second = second;
								Log.e(TAG, "年: " + year);
								Log.e(TAG, "月: " + month);
								Log.e(TAG, "日: " + day);
								Log.e(TAG, "时: " + hour);
								Log.e(TAG, "分: " + minute);
								Log.e(TAG, "秒: " + second);
								NativeLibs.nativeCmdSetDeviceRTCTime(rtctime);
							}
						}).start();
					}
					break;
				case HandlerParams.GET_BATTERY_FAIL:
					// Each missed battery answer refreshes the clock display and increments the
					// miss counter that message 12 and the click guards read.
					updateDateTime();
					Apps.mNoAnswerTicks++;
					break;
				case 77824:
					// Sent by the 500 ms poll in onCreate; it only refreshes the on-screen date
					// and time.
					updateDateTime();
					break;
				case HandlerParams.GET_BATTERY:
					// msg.obj is unboxed as an Integer, so a GET_BATTERY message sent without an Integer
					// obj throws here before the battery or clock is handled. The percentage in
					// obj is only used when bit 0 of arg1 is clear; when bit 0 is set the charge
					// icon is shown whatever the percentage is.
					int percent = (Integer) msg.obj;
					// Any battery answer clears the miss counter and re-arms the not-connected
					// tips.
					Apps.mNoAnswerTicks = 0;
					mShowTips = true;
					updateDateTime();
					int bat = msg.arg1;

					Log.e(TAG, "battery=" + bat);
					if ((bat & 1) == 1) {
						if ((bat & 2) == 1) {
							main_Battery.setImageResource(R.drawable.battery_charge);
						} else {
							main_Battery.setImageResource(R.drawable.battery_charge);
						}
					} else {
						Log.e(TAG, "battery" + percent);
						// Thresholds pick the icon: 90 and above full, then 75, 50 and 25, and
						// below 25 empty; 80 shows battery_75.
						if (percent >= 90) {
							main_Battery.setImageResource(R.drawable.battery_100);
						} else if (percent >= 75) {
							main_Battery.setImageResource(R.drawable.battery_75);
						} else if (percent >= 50) {
							main_Battery.setImageResource(R.drawable.battery_50);
						} else if (percent >= 25) {
							main_Battery.setImageResource(R.drawable.battery_25);
						} else {
							main_Battery.setImageResource(R.drawable.battery_0);
						}
					}
					// Same one-shot clock push as message 13; whichever of the two arrives first
					// after mSetTime is set does it.
					if (mSetTime) {
						mSetTime = false;
						new Thread(new Runnable() {
							public void run() {
								Calendar calendar = Calendar.getInstance();
								int year = calendar.get(Calendar.YEAR);
								int month = calendar.get(Calendar.MONTH) + 1;
								int day = calendar.get(Calendar.DATE);
								int hour = calendar.get(Calendar.HOUR_OF_DAY);
								int minute = calendar.get(Calendar.MINUTE);
								int second = calendar.get(Calendar.SECOND);
								MLRTCTime rtctime = new MLRTCTime();
								rtctime.year = year;
								rtctime.month = month;
								rtctime.day = day;
								rtctime.hour = hour;
								rtctime.minute = minute;
								rtctime.second = second;
								Log.e(TAG, "年: " + year);
								Log.e(TAG, "月: " + month);
								Log.e(TAG, "日: " + day);
								Log.e(TAG, "时: " + hour);
								Log.e(TAG, "分: " + minute);
								Log.e(TAG, "秒: " + second);
								NativeLibs.nativeCmdSetDeviceRTCTime(rtctime);
							}
						}).start();
					}
					break;

				case HandlerParams.RECORD_STOP:
					// Restores the idle recording UI and clears the record timer; it changes
					// neither mNotRecording nor the RecRunnable loop.
					iv_Main_PlayBack.setImageResource(R.drawable.mian_play_back_state);
					iv_menu.setImageResource(R.drawable.menu_normal_state);
					iv_menu.setEnabled(true);
					iv_Main_PlayBack.setEnabled(true);
					iv_Main_TakeVideo.setImageResource(R.drawable.rec_normal);
					tv_Main_RecordTime.setVisibility(View.INVISIBLE);
					mRecordPoint.setVisibility(View.GONE);
					iv_Main_TakeVideo.setImageResource(R.drawable.rec_normal);
					mRecordTimer.clearTime();
					mRecordTimer.cancelShowTimer();
					break;
				case HandlerParams.RECORD_START:
					// Shows REC:00:00:00 and starts RecordTimer from zero, which then updates the
					// same label.
					tv_Main_RecordTime.setVisibility(View.VISIBLE);
					tv_Main_RecordTime.setText("REC:"+ String.format("%02d", 0) + ":" + String.format("%02d", 0) + ":" + String.format("%02d", 0));
					mRecordTimer.initTime();
					mRecordTimer.startShowTimer();
					break;
				case HandlerParams.SDCARD_FULL:
					Toast.makeText(MainActivity.this, R.string.SD_card_full, Toast.LENGTH_LONG).show();
					break;
				case 106:
					// arg1 is a level mapped by setBatteryValue; like message 107, it clears
					// Apps.getBattery.
					int battery = msg.arg1;
					Log.e(TAG, "get batter "+battery);
					setBatteryValue(battery);
					Apps.getBattery = false;
					break;
				case 107:
					main_Battery.setImageResource(R.drawable.battery_charge);
					Apps.getBattery = false;
					break;
				case HandlerParams.UPDATE_FPS:
					// arg2 is divided by 1024 with integer division and shown with a KB suffix, so
					// 5000 shows 4KB.
					int speed = msg.arg2 / 1024;
					txt_Main_FPS.setText((speed + "KB"));
					break;
				case HandlerParams.REMOTE_MODE:
					// msg.obj is a JSON string, and one model value turns circular mode off.
					// Clipping of both views is then applied from Apps.mSetCircular, and when it
					// is off the WiFi view rotation also returns to 0. Bad JSON or a missing model
					// key is logged and the flag is applied unchanged.
					String info = (String) msg.obj;
					Log.e(TAG, "text: "+text);
					if (info != null && info.length() > 0) {
						try {
							JSONObject json = new JSONObject(info);
							String  model =json.getString("model");
							Log.e(TAG, "text: "+model);
							if ("Duck".equals(model)){
								Apps.mSetCircular = false;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(Apps.mSetCircular){
						mWiFiSurfaceView.setClipToOutline(true);
						mLiveview.setClipToOutline(true);
					}else {
						mWiFiSurfaceView.setClipToOutline(false);
						mLiveview.setClipToOutline(false);
						mWiFiSurfaceView.setRotate(0);
					}
					break;
				case 4385:
					// USB相机打开后按支持的分辨率重新创建
					stopUsbCamera();
					// A camera that reports no sizes stays closed.
					if (mPreviewSizes != null && mPreviewSizes.size() > 0) {
						Log.e(TAG, "width: "+mPreviewSizes.get(0).width + " "+mPreviewSizes.get(0).height);
						// The closed handler is released before the new one replaces it.
						mCameraHandler.release();
						mCameraHandler = UVCCameraHandler.createHandler(MainActivity.this, mUVCCameraView, USE_SURFACE_ENCODER ? 0 : 1, mPreviewSizes.get(0).width, mPreviewSizes.get(0).height, PREVIEW_MODE);
						// The restart waits 200 ms after creating the handler, then sets
						// orientation and the aspect ratio of the first size before registering
						// again; 1280x720 gives a ratio of about 1.78.
						mUVCCameraTextureView.postDelayed(new Runnable() {
							@Override
							public void run() {
								mUVCCameraTextureView.setOrientation(false,screenHeight,screenWidth);
								mUVCCameraTextureView.setAspectRatio((float) mPreviewSizes.get(0).width / (float) mPreviewSizes.get(0).height);
								startUsbCamera();
							}
						}, 200);
					}

					break;
				// Message 4609 restarts the USB camera: it closes and unregisters, then registers
				// again after 50 ms. mStarted is false between onStop and onStart, which stops a
				// restart while the activity is stopped.
				case 4609:
					Log.e(TAG, "无视频" + mUVCCameraTextureView.getFps());
					if (mCameraHandler != null && mStarted) {
						stopUsbCamera2();
						iv_Main_TakePhoto.postDelayed(new Runnable() {
							@Override
							public void run() {
								startUsbCamera();
							}
						}, 50);
					}
					break;
				case HandlerParams.APP_GET_WIFI_STREAM:

					// A WiFi stream has frames: type 0 becomes 2 while a USB type 1 is kept, the
					// WiFi view replaces the USB view and command 4119 is sent.
					if(Apps.mStreamType == 0) {
						Apps.mStreamType = 2;
					}
					mUVCCameraTextureView.setVisibility(View.GONE);
					mWiFiSurfaceView.setVisibility(View.VISIBLE);
					if (StreamSelf.mVideoWidth == 1280) {
						mWiFiSurfaceView.setmScale(1.1138453f);
					}else {
						mWiFiSurfaceView.setmScale(1);
					}
					mCmdParams = Apps.cmdSocket.new CmdParams();
					mCmdParams.cmdType = 4119;
					Apps.cmdSocket.sendCommand(mCmdParams);

					int BarHeight = getNavigationBarHeight();
					// The view spans the full screen height with width from the video aspect
					// ratio; 1280x720 on a 1080-pixel-high screen gives a centred 1920x1080 view.
					int w = (int) (screenHeight*((float)StreamSelf.mVideoWidth/StreamSelf.mVideoHeight));
					int h = screenHeight;
					Log.e(TAG, "w:" + w +"*h:"+h+ "BarHeight: "+BarHeight );
					RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(w,h);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);//居中显示
					mWiFiSurfaceView.setLayoutParams(params);
					break;

				case HandlerParams.BUTTON_CALLBACK_TAKEPHOTO:
					// Plays the shutter and calls captureStill with no arguments, unlike
					// takePhoto, which passes the stored size and folder.
					if (mCameraHandler.isOpened()) {
						soundPlay.playShutter();
						mCameraHandler.captureStill();
					}
					break;
				// Success and failure of this request are handled alike: both send command 4120.
				case HandlerParams.SET_OK3:
				case HandlerParams.SET_FAIL3:
					mCmdParams = Apps.cmdSocket.new CmdParams();
					mCmdParams.cmdType = 4120;
					Apps.cmdSocket.sendCommand(mCmdParams);
					break;
				case HandlerParams.REMOTE_TAKE_PHOTO:
					// Acted on only while Apps.mActivity names this screen, which onCreate sets.
					// During a WiFi recording the press stops it instead; otherwise it captures,
					// sending 4120 for the three-shot option where the on-screen button sends
					// 4121.
					if(!"MainActivity".equals(Apps.mActivity))
						break;
					Log.e(TAG, "HandlerParams.REMOTE_TAKE_PHOTO");
					if (StreamSelf.isRecording){
						handler.removeCallbacks(RecRunnable);
						mNotRecording = true;
						mRecordPoint.setVisibility(View.GONE);//红色指示灯消失
						iv_Main_TakeVideo.setImageResource(R.drawable.rec_normal);
						mStreamSelf.stopRecord();
						iv_Main_PlayBack.setImageResource(R.drawable.mian_play_back_state);
						iv_menu.setImageResource(R.drawable.menu_normal_state);
						iv_menu.setEnabled(true);
						iv_Main_PlayBack.setEnabled(true);
					}else {
						SnapshotIconAnimation();
						if (Apps.mSetMSISnap){
							mCmdParams = Apps.cmdSocket.new CmdParams();
							mCmdParams.cmdType = 4120;
							Apps.cmdSocket.sendCommand(mCmdParams);
						}else {
							mStreamSelf.takePhoto();
						}
					}
					break;

				case HandlerParams.REMOTE_TAKE_RECORD:
					if(!"MainActivity".equals(Apps.mActivity))
						break;
					Log.e(TAG, "HandlerParams.REMOTE_TAKE_RECORD");
					// mNotRecording is true when no recording is running. This toggle has to stay in step
					// with the click handler for iv_Main_TakeVideo, which flips the same flag.
					if (mNotRecording) {
						mNotRecording = false;
						handler.removeCallbacks(RecRunnable);
						handler.post(RecRunnable);
						mStreamSelf.startRecord();
						iv_menu.setImageResource(R.drawable.menu_lock);
						iv_Main_PlayBack.setImageResource(R.drawable.playback_lock);
						iv_menu.setEnabled(false);
						iv_Main_PlayBack.setEnabled(false);
					}

					else {
						handler.removeCallbacks(RecRunnable);
						mNotRecording = true;
						mRecordPoint.setVisibility(View.GONE);//红色指示灯消失
						iv_Main_TakeVideo.setImageResource(R.drawable.rec_normal);
						mStreamSelf.stopRecord();
						iv_Main_PlayBack.setImageResource(R.drawable.mian_play_back_state);
						iv_menu.setImageResource(R.drawable.menu_normal_state);
						iv_menu.setEnabled(true);
						iv_Main_PlayBack.setEnabled(true);
					}
					break;
				case HandlerParams.REMOTE_VALUE_PWM:
					// msg.obj must be an Integer; it replaces mPwm so the light buttons step from
					// the device's value.
					mPwm = (Integer) msg.obj;
					Log.e(TAG, "pwm: "+mPwm );
					break;
				case HandlerParams.SET_OK1:
					// Acknowledgement mapped to the next mode: arg1 3 shows Mode 1 and sends 4117
					// mode 1, 2 shows Mode 3 with mode 3, and any other value shows Mode 2 with
					// mode 2. The label hides after 1500 ms.
					if (msg.arg1 == 3) {
						tv_mode.setText("Mode 1");
						mCmdParams = Apps.cmdSocket.new CmdParams();
						mCmdParams.cmdType = 4117;
						mCmdParams.pwm_mode = 1;
						Apps.cmdSocket.sendCommand(mCmdParams);
						tv_mode.setVisibility(View.VISIBLE);
						handler1.removeCallbacks(ModeRunnable);
						handler1.postDelayed(ModeRunnable,1500);
					} else if(msg.arg1 == 2){
						tv_mode.setText("Mode 3");
						mCmdParams = Apps.cmdSocket.new CmdParams();
						mCmdParams.cmdType = 4117;
						mCmdParams.pwm_mode = 3;
						Apps.cmdSocket.sendCommand(mCmdParams);
						tv_mode.setVisibility(View.VISIBLE);
						handler1.removeCallbacks(ModeRunnable);
						handler1.postDelayed(ModeRunnable,1500);
					} else {
						tv_mode.setText("Mode 2");
						mCmdParams = Apps.cmdSocket.new CmdParams();
						mCmdParams.cmdType = 4117;
						mCmdParams.pwm_mode = 2;
						Apps.cmdSocket.sendCommand(mCmdParams);
						tv_mode.setVisibility(View.VISIBLE);
						handler1.removeCallbacks(ModeRunnable);
						handler1.postDelayed(ModeRunnable,1500);
					}
					break;
				case HandlerParams.REMOTE_MODE1:
					// The three REMOTE_MODE cases only show the label for 1500 ms; none of them
					// sends a command.
					tv_mode.setText("Mode 1");
					tv_mode.setVisibility(View.VISIBLE);
					handler1.removeCallbacks(ModeRunnable);
					handler1.postDelayed(ModeRunnable,1500);
					break;
				case HandlerParams.REMOTE_MODE2:
					tv_mode.setText("Mode 2");
					tv_mode.setVisibility(View.VISIBLE);
					handler1.removeCallbacks(ModeRunnable);
					handler1.postDelayed(ModeRunnable,1500);
					break;
				case HandlerParams.REMOTE_MODE3:
					tv_mode.setText("Mode 3");
					tv_mode.setVisibility(View.VISIBLE);
					handler1.removeCallbacks(ModeRunnable);
					handler1.postDelayed(ModeRunnable,1500);
					break;
				case HandlerParams.SET_OK2:
					Log.e(TAG, "SET_OK2: "+mTakePhoto );
					// arg1 carries the step number; values other than 1, 2 and 3 do nothing.
					int value = msg.arg1;
					Log.e(TAG, "mMode1: "+mMode1);
					// SET_OK2 drives the three-shot WiFi capture. Each step takes a photo after
					// 500 ms and then sends the next mode command, so 1 goes to 2, 2 goes to 3,
					// and 3 returns to mode 1 with 4117. ModeRunnable1 then shows the newest file
					// in the slot for mMode1.
					if (value == 3){
							tv_mode.setText("Mode 3");
							// The delayed work is queued on the playback button's view, so the
							// photo and the next command run on the UI thread.
							iv_Main_PlayBack.postDelayed(new Runnable() {
								@Override
								public void run() {
									mStreamSelf.takePhoto();
									mCmdParams = Apps.cmdSocket.new CmdParams();
									mCmdParams.cmdType = 4117;
									mCmdParams.pwm_mode = 1;
									Apps.cmdSocket.sendCommand(mCmdParams);
									tv_mode.setVisibility(View.VISIBLE);
									mMode1 =3;
									handler1.removeCallbacks(ModeRunnable1);
									handler1.postDelayed(ModeRunnable1,500);

								}
							},500);
					}else if (value == 2){
						tv_mode.setText("Mode 2");
						iv_Main_PlayBack.postDelayed(new Runnable() {
							@Override
							public void run() {
								mStreamSelf.takePhoto();
								mCmdParams = Apps.cmdSocket.new CmdParams();
								mCmdParams.cmdType = 4121;
								mCmdParams.pwm_mode = 3;
								Apps.cmdSocket.sendCommand(mCmdParams);
								tv_mode.setVisibility(View.VISIBLE);
								mMode1 =2;
								handler1.removeCallbacks(ModeRunnable1);
								handler1.postDelayed(ModeRunnable1,500);

							}
						},500);
					}else if (value == 1){
						tv_mode.setText("Mode 1");
						iv_Main_PlayBack.postDelayed(new Runnable() {
							@Override
							public void run() {
								mStreamSelf.takePhoto();
								mCmdParams = Apps.cmdSocket.new CmdParams();
								mCmdParams.cmdType = 4121;
								mCmdParams.pwm_mode = 2;
								Apps.cmdSocket.sendCommand(mCmdParams);
								tv_mode.setVisibility(View.VISIBLE);
								mMode1 =1;
								handler1.removeCallbacks(ModeRunnable1);
								handler1.postDelayed(ModeRunnable1,500);

							}
						},500);
					}
					break;
			}
			// Every message, including unknown ones, is reported as handled.
			return true;
		}

	});
	/**
	 * Builds the screen in a fixed order: locale, window flags, layout, screen size, then
	 * initWidget, initUVC and initWiFi. initUVC reads mUVCCameraView and initWiFi reads both
	 * surface views, so initWidget must come first. It then starts the 500 ms poll and, with the
	 * three-shot option, fills the photo slots after 500 ms.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLanguage.ChangeLocale(this, SPreferences.getLangName(this));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		if (DEBUG)
			Log.v(TAG, "onCreate:");
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		Log.e(TAG, "screenWidth:" +screenWidth+"*screenHeight:"+ screenHeight );
		// Sets Apps.mActivity to "MainActivity"; the remote photo and record messages act only
		// while it holds this value.
		Apps.mActivity = TAG;
		checkPermissionNetwork();
		initWidget();
		initUVC();
		initWiFi();
		if(Apps.mSetCircular){
			iv_Main_SetCircular.setImageResource(R.drawable.iv_main_circular);
		}else {
			iv_Main_SetCircular.setImageResource(R.drawable.iv_main_circular1);
		}


		soundPlay = new SoundPlay(getApplicationContext());
		if (timer == null) {
			timer = new Timer();
			// First tick 500 ms after onCreate, then every 500 ms on the Timer's own thread until
			// onDestroy cancels it.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each activity has its own 500 ms poll, cancelled in onDestroy. It posts a
					// clock refresh and sends command 4098 on the timer thread.
					handler.sendEmptyMessage(77824);
					mCmdParams = Apps.cmdSocket.new CmdParams();
					mCmdParams.cmdType = 4098;
					Apps.cmdSocket.sendCommand(mCmdParams);

				}
			}, 500, 500);
		}

		if (Apps.mSetMSISnap){
			iv_Main_TakePhoto.postDelayed(new Runnable() {
				@Override
				public void run() {
					PlaybackActivity.photoList= PathConfig.getImagesList(new File(PathConfig.getRootPath()+PathConfig.getPhotosPath()));
					// The three slots take the last three files, oldest of them in slot 1; with
					// files a to e, the slots get c, d and e. Fewer than three files leaves the
					// slots as they are.
					if (PlaybackActivity.photoList.size()>=3){

							Bitmap mBitmap=BitmapFactory.decodeFile(PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-3));
						iv_mode1.setImageBitmap(mBitmap);
						iv_mode4.setImageBitmap(mBitmap);
						mode1path=PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-3);
						Bitmap mBitmap1=BitmapFactory.decodeFile(PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-2));
						iv_mode2.setImageBitmap(mBitmap1);
						iv_mode5.setImageBitmap(mBitmap1);
						mode2path=PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-2);

						Bitmap mBitmap2=BitmapFactory.decodeFile(PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-1));
						iv_mode3.setImageBitmap(mBitmap2);
						iv_mode6.setImageBitmap(mBitmap2);
						mode3path=PlaybackActivity.photoList.get(PlaybackActivity.photoList.size()-1);
						layout_photo.setVisibility(View.VISIBLE);
					}


				}
			},500);
		}
	}

	/**
	 * Binds every view and listener, restores both zoom indexes from Preferences and shows the
	 * preview that matches Apps.mStreamType. The not-connected panel starts visible unless
	 * StreamSelf already reports a video width.
	 */
	private void initWidget() {

		mCameraButton = findViewById(R.id.camera_button);
		mCameraButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
		final UVCCameraTextureView uvcCameraView = findViewById(R.id.camera_view);
		this.mUVCCameraTextureView = uvcCameraView;
		this.mUVCCameraView = uvcCameraView;
		// Long-pressing the USB preview resets zoom and then steps it 1 to 2 to 3 to 1 (8 goes to
		// 2), only while the camera is open.
		uvcCameraView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mCameraHandler != null && mCameraHandler.isOpened()) {
					mCameraHandler.getUVCCamera().resetZoom();
					Log.e(TAG, "getZoom: "+mUvcMode );
					if (mUvcMode == 1) {
						mUvcMode = 2;

					} else if (mUvcMode == 2) {
						mUvcMode = 3;

					} else if (mUvcMode == 3) {
						mUvcMode = 1;

					} else if (mUvcMode == 8) {
						mUvcMode = 2;

					}
					mCameraHandler.getUVCCamera().setZoom(mUvcMode);
				}
				return true;
			}
		});

		mWiFiSurfaceView = findViewById(R.id.wifi_view);
		mLiveview = findViewById(R.id.liveview);
		mWiFiSurfaceView.setOnClickListener(mOnClickListener);

		bottomBar = findViewById(R.id.bottom_bar);
		topmBar = findViewById(R.id.topmBar);
		mWiFiSurfaceView.setLayout(bottomBar, topmBar, null, null);


		iv_Main_TakePhoto = findViewById(R.id.iv_Main_TakePhoto);    //拍照
		iv_Main_TakeVideo = findViewById(R.id.iv_Main_TakeVideo);    //摄像
		iv_Main_PlayBack = findViewById(R.id.iv_Main_Playback);
		mRecordPoint = findViewById(R.id.Menu_record_point);//红色指示灯
		Menu_record_camera = findViewById(R.id.Menu_record_camera);//拍照白屏
		iv_menu = findViewById(R.id.iv_menu);//菜单

		iv_Main_RotateLeft = findViewById(R.id.iv_Main_RotateLeft);//向左翻转
		iv_Main_RotateRight = findViewById(R.id.iv_Main_RotateRight);//向右翻转
		iv_lock = findViewById(R.id.iv_lock);  //成人儿童模式
		iv_mian_enlarge = findViewById(R.id.iv_mian_enlarge);//放大
		iv_mian_narrow = findViewById(R.id.iv_mian_narrow);//缩小
		iv_mian_light_up = findViewById(R.id.iv_mian_light_up);//灯光加
		iv_main_light_down = findViewById(R.id.iv_main_light_down);//灯光减
		iv_mian_mute = findViewById(R.id.iv_mian_mute);//mute
		main_Battery = findViewById(R.id.main_Battery);//电量
		iv_mode = findViewById(R.id.iv_mode);
		btn_m1 = findViewById(R.id.btn_m1);
		btn_m2 = findViewById(R.id.btn_m2);
		btn_m3 = findViewById(R.id.btn_m3);
		btn_led = findViewById(R.id.btn_led);
		text_w = findViewById(R.id.text_w);
		text_b = findViewById(R.id.text_b);
		text_r = findViewById(R.id.text_r);
		btn_mode = findViewById(R.id.btn_mode);
		layout_photo = findViewById(R.id.layout_photo);
		txt_Main_FPS = findViewById(R.id.txt_FPS);//视频速度
		tv_mode = findViewById(R.id.tv_mode);
		layout_no_connect = findViewById(R.id.layout_no_connect);
		iv_Main_SetCircular = findViewById(R.id.iv_Main_SetCircular);
		layout_led =findViewById(R.id.layout_led);
		seekbarwpwm =findViewById(R.id.seekbarwpwm);
		seekbarbpwm =findViewById(R.id.seekbarbpwm);
		seekbarrpwm =findViewById(R.id.seekbarrpwm);

		btn_Rotate =findViewById(R.id.btn_Rotate);

		iv_mode1 =findViewById(R.id.iv_mode1);
		iv_mode2 =findViewById(R.id.iv_mode2);
		iv_mode3 =findViewById(R.id.iv_mode3);

		iv_mode4 =findViewById(R.id.iv_mode4);
		iv_mode5 =findViewById(R.id.iv_mode5);
		iv_mode6 =findViewById(R.id.iv_mode6);

		btn_yes =findViewById(R.id.btn_yes);
		btn_no =findViewById(R.id.btn_no);
		layout1=findViewById(R.id.layout1);
		layout2=findViewById(R.id.layout2);

		text=findViewById(R.id.text);
		Menu_Date = findViewById(R.id.Menu_Date);
		Menu_Time = findViewById(R.id.Menu_Time);

		seekbarwpwm.setOnSeekBarChangeListener(seekBarChangeListenerWhite);
		seekbarbpwm.setOnSeekBarChangeListener(seekBarChangeListenerBlue);
		seekbarrpwm.setOnSeekBarChangeListener(seekBarChangeListenerRed);

		// Both views get an outline provider but start unclipped; circular mode turns clipping on
		// later.
		mWiFiSurfaceView.setOutlineProvider(new TextureVideoViewOutlineProvider(screenHeight / 2, true));
		mWiFiSurfaceView.setClipToOutline(false);

		mLiveview.setOutlineProvider(new TextureVideoViewOutlineProvider((int) getResources().getDimension(com.intuit.sdp.R.dimen._40sdp) / 2, true));
		mLiveview.setClipToOutline(false);

		RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams(
				screenHeight,screenHeight);
		layoutParams0.addRule(RelativeLayout.CENTER_IN_PARENT);

		// The saved index is used directly as an array index, so it must be within 0 to 7 for
		// mOtgZoom.
		mOtgIndex = Preferences.getOtgScale(this);
        mUVCCameraTextureView.setScaleX(mOtgZoom[mOtgIndex]);
        mUVCCameraTextureView.setScaleY(mOtgZoom[mOtgIndex]);

		// ImageLoader must be initialised before the pager adapter displays anything; the options
		// decode to RGB_565 with a 300 ms fade-in.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading().cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// photoList is cleared and then replaced by a fresh listing of the photo folder, which the
		// adapter reads through getCount.
		PlaybackActivity.photoList.clear();
		PlaybackActivity.photoList = PathConfig.getImagesList(new File(PathConfig.getRootPath() + PathConfig.getPhotosPath()));
		viewPagerAdapter=new SamplePagerAdapter();

		iv_Main_TakePhoto.setOnClickListener(mOnClickListener);
		layout1.setOnClickListener(mOnClickListener);
		layout2.setOnClickListener(mOnClickListener);
		iv_mian_enlarge.setOnClickListener(mOnClickListener);//放大
		iv_mian_narrow.setOnClickListener(mOnClickListener);//缩小
		iv_mian_light_up.setOnClickListener(mOnClickListener);//灯光加
		iv_main_light_down.setOnClickListener(mOnClickListener);//灯光减
		iv_menu.setOnClickListener(mOnClickListener);//菜单设置
		iv_Main_TakeVideo.setOnClickListener(mOnClickListener);//拍摄录影
		iv_Main_PlayBack.setOnClickListener(mOnClickListener);//回放
		iv_Main_RotateLeft.setOnClickListener(mOnClickListener);//向左翻转
		iv_Main_RotateRight.setOnClickListener(mOnClickListener);//向右翻转
		iv_lock.setOnClickListener(mOnClickListener);
		iv_mian_mute.setOnClickListener(mOnClickListener);//mute
		iv_mode.setOnClickListener(mOnClickListener);//模式
		btn_m1.setOnClickListener(mOnClickListener);
		btn_m2.setOnClickListener(mOnClickListener);
		btn_m3.setOnClickListener(mOnClickListener);
		btn_led.setOnClickListener(mOnClickListener);
		btn_mode.setOnClickListener(mOnClickListener);
		iv_Main_SetCircular.setOnClickListener(mOnClickListener);
		btn_Rotate.setOnClickListener(mOnClickListener);
		iv_mode1.setOnClickListener(mOnClickListener);
		iv_mode2.setOnClickListener(mOnClickListener);
		iv_mode3.setOnClickListener(mOnClickListener);
		btn_yes.setOnClickListener(mOnClickListener);
		btn_no.setOnClickListener(mOnClickListener);
		findViewById(R.id.iv_Main_Setting).setOnClickListener(mOnClickListener);
		mUVCCameraTextureView.setOnClickListener(mOnClickListener);

		if (SwitchConfig.readMute(this)) {
			iv_mian_mute.setImageResource(R.drawable.iv_nomute);
		} else {
			iv_mian_mute.setImageResource(R.drawable.iv_mute);
		}

		tv_mian_zomm = findViewById(R.id.mian_zomm_text);
		tv_Main_RecordTime = findViewById(R.id.tv_main_record_time);
		mRecordTimer = new RecordTimer(this, tv_Main_RecordTime);


		// Type 2 shows the WiFi view, type 1 shows the USB view sized from the screen, and type 0
		// leaves both as the layout declares them.
		if(Apps.mStreamType == 2){
			mUVCCameraTextureView.setVisibility(View.GONE);
			mWiFiSurfaceView.setVisibility(View.VISIBLE);
		}else if(Apps.mStreamType == 1){
			mWiFiSurfaceView.setVisibility(View.GONE);
			mUVCCameraTextureView.setVisibility(View.VISIBLE);
			mUVCCameraTextureView.setOrientation(false,screenHeight,screenWidth);
			mUVCCameraTextureView.setAspectRatio((float) screenWidth / (float) screenHeight);
			mUVCCameraTextureView.setOutlineProvider(new TextureVideoViewOutlineProvider(screenHeight/2, true));
			mUVCCameraTextureView.setClipToOutline(false);
			mLiveview.setOutlineProvider(new TextureVideoViewOutlineProvider(screenHeight / 2, true));
			mLiveview.setClipToOutline(false);
		}



		updateDateTime();
		// Restored WiFi zoom index; like mOtgIndex it must be a valid index into mZoom.
		mIndex = Preferences.getWifiScale(this);
		mWiFiSurfaceView.setmScale(mZoom[mIndex]);
		if (StreamSelf.mVideoWidth > 0) {
			layout_no_connect.setVisibility(View.GONE);
		} else {
			layout_no_connect.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates the USB monitor and the camera handler. A stored default resolution index is used
	 * only if the static mPreviewSizes has that entry with a positive width, otherwise 640x480;
	 * index 1 with two known sizes uses the second, while with one size it falls back. The
	 * callback added here is what posts 4385 on open.
	 */
	private void initUVC() {
		// 初始化UVC驱动
		mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
		int defaultResolution = getDefaultResolution();
		if (mPreviewSizes != null && mPreviewSizes.size() > defaultResolution && mPreviewSizes.get(defaultResolution).width > 0) {
			mCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraView, USE_SURFACE_ENCODER ? 0 : 1, mPreviewSizes.get(defaultResolution).width, mPreviewSizes.get(defaultResolution).height, PREVIEW_MODE);
		} else {
			mCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraView, USE_SURFACE_ENCODER ? 0 : 1, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
		}

		mCameraHandler.addCallback(mCameraCallback);
		// A NullPointerException from the FormatParser constructor is swallowed, and the check
		// below then throws ClassCastException.
		if (mFormatParser == null) {
			try {
				mFormatParser = new FormatParser();
			} catch (NullPointerException e) {
			}
		}
		if (mFormatParser == null) {
			throw new ClassCastException("FormatParse must not be NULL");
		}
	}

	/**
	 * 设置本地数据接口实现
	 */
	private void initWiFi() {
		// StreamSelf and the command socket both report to handler, so all their messages pass
		// through the one switch in handleMessage.
		mStreamSelf = new StreamSelf(getApplicationContext(), mWiFiSurfaceView, handler, mLiveview);
		Apps.cmdSocket.setHandler(handler);
	}

	/**
	 * Registers the USB monitor so attach and connect callbacks arrive, and resumes the camera
	 * view; stopUsbCamera and stopUsbCamera2 undo both.
	 */
	private void startUsbCamera() {
		//设置注册监听  usb插入等
		mUSBMonitor.register();
		//开启摄像头
		if (mUVCCameraView != null)
			mUVCCameraView.onResume();
	}

	/**
	 * Lighter stop used by the 4609 restart: unlike stopUsbCamera it neither stops a recording nor
	 * resets the camera toggle.
	 */
	private void stopUsbCamera2() {
		Log.e(TAG, "stopUsbCamera2" );
		mCameraHandler.close();
		//停止摄像头并释放内存
		if (mUVCCameraView != null)
			mUVCCameraView.onPause();
		mUSBMonitor.unregister();
	}

	/**
	 * Sets the shared Apps flags and starts the command socket's key thread, which onStop stops.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Apps.flag1 = true;
		Apps.mSetScale = true;
		Apps.getBattery=true;
		Apps.cmdSocket.startRunKeyThread();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Shows the agreement dialog on the first focus gain while the stored First flag is true.
		// Agree stores false and requests missing permissions if still allowed; disagree finishes
		// the activity. The flag is written only on agree, so the dialog returns on the next
		// launch until accepted.
		if (readFirst(MainActivity.this)&&mAgreementPending){
			mAgreementPending=false;
			AgreementDialog dialog=new AgreementDialog(MainActivity.this,generateSp(getResources().getString(R.string.str_policy1)), null, "隐私政策");
			dialog.setBtName("同意", "不同意")
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.tv_dialog_no:
									MainActivity.this.finish();
									break;
								case R.id.tv_dialog_ok:
									MainActivity.writeFirst(MainActivity.this,false);
									if (isNeedCheck) {
										checkPermissions(needPermissions);
									}
									break;
								default:
									break;
							}
						}
					})
					.show();
		}
	}

	/**
	 * Stops a running USB recording and the record timer first, then closes the camera, pauses the
	 * view, unchecks the toggle and unregisters the monitor; onStop and message 4385 use it.
	 */
	private void stopUsbCamera() {
		if ((mCameraHandler.isOpened()) && (mCameraHandler.isRecording())) {
			mCameraHandler.stopRecording();
			mRecordTimer.clearTime();
			mRecordTimer.cancelShowTimer();
		}
		mCameraHandler.close();
		//停止摄像头并释放内存
		if (mUVCCameraView != null)
			mUVCCameraView.onPause();
		//设置按钮重绘
		setCameraButton(false);
		//注销UVC监听
		mUSBMonitor.unregister();
	}

	/**
	 * Empty strings from MyDateUtils leave the previous date or time on screen.
	 */
	private void updateDateTime() {
		String Date = MyDateUtils.getTimeNowDate();
		String Time = MyDateUtils.getTimeHour_Min();
		if (!TextUtils.isEmpty(Date)) {
			Menu_Date.setText(Date);
		}
		if (!TextUtils.isEmpty(Time)) {
			Menu_Time.setText(Time);
			Log.e(TAG, "getTimeHour_Min:" + Time);
		}
	}

	/**
	 * mStarted is set before startUsbCamera so a 4609 restart is allowed as soon as the camera
	 * runs, and mSetTime is set so the next device answer resyncs the clock.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (DEBUG)
			Log.e(TAG, "onStart:");
		mStarted = true;
		startUsbCamera();
		mStreamSelf.startStream();
		mSetTime = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Apps.flag1 =true;
	}


	/**
	 * Back needs two presses within 2000 ms; the first shows a toast and records the time. Presses
	 * at 0 and 1500 ms finish the activity, while 0 and 2500 ms show the toast again. Other keys
	 * go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mKeyTime) > 2000) {
				mKeyTime = System.currentTimeMillis();
				Toast.makeText(this, R.string.txt_select_onemorepress, Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops the WiFi stream, writes the current mUvcMode to the open camera's zoom, then
	 * stopUsbCamera closes it; mStarted is cleared afterwards, the key thread stops and
	 * super.onStop runs last.
	 */
	@Override
	protected void onStop() {
		if (DEBUG)
			Log.e(TAG, "onStop:");
		mStreamSelf.stopStream();
		Apps.mSetScale = true;
		mSetTime = true;
		if (mCameraHandler!=null&&mCameraHandler.isOpened()){
			mCameraHandler.getUVCCamera().setZoom(mUvcMode);
		}

		stopUsbCamera();
		Apps.flag1 = true;
		Apps.getBattery = false;
		mStarted = false;
		Apps.cmdSocket.stopRunKeyThread();
		super.onStop();
	}

	/**
	 * Destroys the stream, cancels the poll and releases the handler and monitor. Setting
	 * mCameraHandler to null also ends the key-polling loop, whose condition checks it. timer is
	 * non-null here because onCreate always creates it.
	 */
	@Override
	public void onDestroy() {
		if (DEBUG)
			Log.e(TAG, "onDestroy:");
		mStreamSelf.destroy();
		timer.cancel();
		Apps.flag1 = true;
		Apps.getBattery = false;
		if (mCameraHandler != null) {
			mCameraHandler.release();
			mCameraHandler = null;
		}
		if (mUSBMonitor != null) {
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}
		mUVCCameraView = null;
		mCameraButton = null;
		super.onDestroy();
	}

	/**
	 * to access from CameraDialog
	 */
	@Override
	public USBMonitor getUSBMonitor() {
		return mUSBMonitor;
	}

	/**
	 * Only a cancel resets the toggle; a chosen device arrives later through the monitor's connect
	 * callback.
	 */
	@Override
	public void onDialogResult(boolean canceled) {
		if (DEBUG)
			Log.v(TAG, "onDialogResult:canceled=" + canceled);
		if (canceled) {
			setCameraButton(false);
		}
	}

	//================================================================================
	private boolean isActive() {
		return mCameraHandler != null && mCameraHandler.isOpened();
	}

	//================================================================================
	private boolean checkSupportFlag(final int flag) {
		return mCameraHandler != null && mCameraHandler.checkSupportFlag(flag);
	}

	/**
	 * getValue, setValue and resetValue return 0 when no camera handler exists, otherwise whatever
	 * the handler returns.
	 */
	private int getValue(final int flag) {
		return mCameraHandler != null ? mCameraHandler.getValue(flag) : 0;
	}

	private int setValue(final int flag, final int value) {
		return mCameraHandler != null ? mCameraHandler.setValue(flag, value) : 0;
	}

	private int resetValue(final int flag) {
		return mCameraHandler != null ? mCameraHandler.resetValue(flag) : 0;
	}


	/**
	 * USBMonitor callbacks: attach requests permissions and USB access to the first matching
	 * device, connect opens the camera and starts preview and the key handling, and disconnect
	 * closes the camera through queueEvent.
	 */
	private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
		@Override
		public void onAttach(final UsbDevice device) {
			// Runtime permissions are checked on each attach, before USB access is requested.
			if (isNeedCheck) {
				checkPermissions(needPermissions);
			}
			setDefaultUsbDevice(); //判断是否允许USB访问
		}

		// Opens the camera with the control block and starts preview at once; both key mechanisms
		// are attached one second later from the playback button's queue.
		@Override
		public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
			if (DEBUG)
				Log.e(TAG, "onConnect:");
			//UVC控制初始化
			mCameraHandler.open(ctrlBlock);
			//UVC控制开启预览
			startPreview();
			iv_Main_PlayBack.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Assigning mKeyThread before start makes any older polling thread fail its
					// identity check and leave its loop on the next pass.
					mKeyThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// This polling thread is started again on every onConnect and ends
							// once a newer one has started or the activity is destroyed. Every
							// 500 ms it reads the camera's focus value as a button code: 1 is the
							// shutter, 2 is record. After acting on a code it writes 0 back so the
							// same press is not handled twice.
							while (mKeyThread == Thread.currentThread() && mCameraHandler != null) {
								if (mCameraHandler != null &&mCameraHandler.isOpened()){
									//获取数据
									int key = mCameraHandler.getUVCCamera().getFocus();
									Log.e(TAG, "getFocus: " + key);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											switch (key){
											case 1:

												// Key 1 stops a running USB recording instead of
												// taking a photo; otherwise it follows the same
												// single or three-shot path as the photo button.
												if (mCameraHandler.isRecording()) {
													takeVideo();
													mCameraHandler.getUVCCamera().setFocus(0);
												}else {
													SnapshotIconAnimation();
													mUvcMode = 1;
													mUvcMode1 = 1;
											if (Apps.mSetMSISnap) {
												if (mCameraHandler != null) {
													mCameraHandler.getUVCCamera().resetZoom();
													new Thread(new Runnable() {
														@Override
														public void run() {
															for (int i = 1; i < 4; i++) {
																if (mUvcMode == 1) {
																	mUvcMode = 2;
																	mMode1 = 2;

																} else if (mUvcMode == 2) {
																	mUvcMode = 3;
																	mMode1 = 3;

																} else if (mUvcMode == 3) {
																	mUvcMode = 1;
																	mMode1 = 1;

																} else if (mUvcMode == 8) {
																	mUvcMode = 2;
																	mMode1 = 2;

																}
																mCameraHandler.getUVCCamera().setZoom(mUvcMode);
																SystemClock.sleep(500);
																takePhoto();
																VoiceManager.shotVoice(MainActivity.this, new VoiceManager.ActionListeners() {
																	@Override
																	public void afterComplete() {

																	}
																});
																handler1.postDelayed(ModeRunnable2, 500);

																Log.e(TAG, "mMode1: " + mUvcMode);
															}

														}
													}).start();

												}
											} else {
												takePhoto();
												VoiceManager.shotVoice(MainActivity.this, new VoiceManager.ActionListeners() {
													@Override
													public void afterComplete() {

													}
												});
											}
													mCameraHandler.getUVCCamera().setFocus(0);
												}
												break;
											case 2:
													takeVideo();
													mCameraHandler.getUVCCamera().setFocus(0);
												break;
											}

										}
									});
								}
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									// An interrupt ends the thread by throwing RuntimeException.
									throw new RuntimeException(e);
								}
							}

						}
					});
					mKeyThread.start();
				}
			},1000);
			// The same one-second delay also installs a button callback: button 1 in state 1 takes
			// a photo and button 2 in state 2 toggles recording, alongside the focus-based
			// polling.
			iv_Main_PlayBack.postDelayed(new Runnable() {
				@Override
				public void run() {
					// mCameraHandler is null once the activity is destroyed within that second.
					UVCCamera uvcCamera = mCameraHandler != null ? mCameraHandler.getUVCCamera() : null;
					if (uvcCamera != null) {

						uvcCamera.setButtonCallback(new IButtonCallback() {
							@Override
							public void onButton(final int button, final int state) {
								//按键值
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.e(TAG, "onConnect: "+button + " "+state );
										if (button == 1&&state == 1) {//按下拍照
											takePhoto();
										}else if(button == 2&&state == 2) {
											takeVideo();
										}
									}
								});

							}
						});
					}

				}
			},1000);
		}

		// Clears mHasRequest so the next attach asks for access again, resets mUvcMode to 1, and
		// closes the camera through queueEvent rather than inline.
		@Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
			if (DEBUG)
				Log.e(TAG, "onDisconnect:");
			mHasRequest = false;
			mUvcMode=1;
			if (mCameraHandler != null) {
				queueEvent(new Runnable() {
					@Override
					public void run() {
						mCameraHandler.close();
					}
				}, 0);
				setCameraButton(false);
			}
		}

		// Detach only clears startAgain.
		@Override
		public void onDettach(final UsbDevice device) {
			startAgain = false;
		}

		@Override
		public void onCancel(final UsbDevice device) {
			setCameraButton(false);
		}
	};
	boolean startAgain = true;
	/**
	 * Checking the toggle while the camera is closed opens the device picker; any other change
	 * closes the camera and unchecks the toggle.
	 */
	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener
			= new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
			switch (compoundButton.getId()) {
				case R.id.camera_button:
					if (isChecked && !mCameraHandler.isOpened()) {
						CameraDialog.showDialog(MainActivity.this);
					} else {
						mCameraHandler.close();
						setCameraButton(false);
					}
					break;
			}
		}
	};


	/**
	 * Only onOpen acts; the other callbacks just log.
	 */
	private final AbstractUVCCameraHandler.CameraCallback mCameraCallback = new AbstractUVCCameraHandler.CameraCallback() {

		// Parses the supported sizes into mPreviewSizes and posts 4385, which restarts the camera
		// at the first size. The stream type becomes 1 and the USB view is shown only when a size
		// JSON came back.
		@Override
		public void onOpen() {
			if (DEBUG) Log.e(TAG, "Camera open");

			String format_json = mCameraHandler.getSupportSize();
			Log.e(TAG, "Size:" + format_json);
			mFormatParser.parseJsonFormat(format_json);
			mPreviewSizes = mFormatParser.getmPreviewSizes();

			Message message = handler.obtainMessage();
			message.what = 4385;
			handler.sendMessage(message);
			if (format_json != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Apps.mStreamType=1;
						mWiFiSurfaceView.setVisibility(View.GONE);
						mUVCCameraTextureView.setVisibility(View.VISIBLE);
					}
				});
			}
			mUvcMode = 1;
		}

		@Override
		public void onClose() {
			if (DEBUG) Log.e(TAG, "Camera close");
		}

		@Override
		public void onStartPreview() {
			if (DEBUG) Log.e(TAG, "Camera start preview");
		}

		@Override
		public void onStopPreview() {
			if (DEBUG) Log.e(TAG, "Camera stop preview");
		}

		@Override
		public void onStartRecording() {
			if (DEBUG) Log.e(TAG, "Camera start record");
		}

		@Override
		public void onStopRecording() {
			if (DEBUG) Log.e(TAG, "Camera stop record");
		}

		@Override
		public void onError(final Exception e) {

		}
	};

	/**
	 * 更新相机按钮的选中状态
	 *
	 * @param open 是否选中
	 */
	private void setCameraButton(final boolean open) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCameraButton != null) {
					try {
						mCameraButton.setOnCheckedChangeListener(null);
						mCameraButton.setChecked(open);
					} finally {
						mCameraButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
					}
				}

			}
		}, 0);
	}

	/**
	 * 640x480 RGB_565 buffer that mIFrameCallback copies each frame into while holding the
	 * bitmap's own lock.
	 */
	final Bitmap previewBitmap = Bitmap.createBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT, Bitmap.Config.RGB_565);
	private final IFrameCallback mIFrameCallback = new IFrameCallback() {

		@Override
		public void onFrame(ByteBuffer frame) {
			// clear() resets the buffer position to 0 so the copy starts at the first byte.
			frame.clear();
			synchronized (previewBitmap) {
				previewBitmap.copyPixelsFromBuffer(frame);
			}
		}
	};

	/**
	 * No preview starts if the view has no SurfaceTexture yet.
	 */
	private void startPreview() {
		final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
		if (st != null)
			mCameraHandler.startPreview(new Surface(st));
	}

	/**
	 * Does nothing unless the USB camera is open. It passes the stored Width and Height
	 * preferences (0 when unset) and a per-user folder under the app's external files directory to
	 * captureStill.
	 */
	private void takePhoto(){
		if(mCameraHandler.isOpened())
			mCameraHandler.captureStill(getDefaultWidth(),getDefaultHeight(),
					Apps.context.getExternalFilesDir("").getAbsolutePath()+"/OPCOMCare/"+ SPreferences.getUserName(MainActivity.this));
	}
	/**
	 * Builds the name from the current user's folder, a timestamp and a .jpg suffix, then writes
	 * the bitmap on a new thread so the JPEG encode and file write stay off the caller's thread.
	 */
	public void doSnapshot(final Bitmap image) {
		final String userName = UserAccountManager.getCurrentUser(this);
		final String takeSnapshotFile = String.format("%s%s%s", mFileDataManagerHandler.getPathByUser(userName), MyDateUtils.getTimeNowSecondUnderLine(), ".jpg");
		if (DEBUG)
			Log.d(TAG, "Snapshot Path:" + takeSnapshotFile);
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveBitmap(takeSnapshotFile, image);
			}
		}).start();
	}

	/**
	 * Creates missing parent folders and the file, then writes JPEG at quality 80; an IOException
	 * is printed and returns false.
	 */
	public boolean saveBitmap(String filename, Bitmap image) {
		try {
			File file = new File(filename);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile(); // 先得到文件的上级目录，并创建上级目录，在创建文件
			}
			FileOutputStream fos = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Toggles USB recording by the handler's isRecording state and does nothing while the camera
	 * is closed. Start posts the blink loop and locks menu and playback, and stop reverses those;
	 * neither changes mNotRecording.
	 */
	private void takeVideo(){

		if(mCameraHandler.isOpened()){
			if (!mCameraHandler.isRecording()){
				Log.e(TAG, "11111111");
				handler.removeCallbacks(RecRunnable);
				handler.post(RecRunnable);
				mCameraHandler.startRecording(Apps.context.getExternalFilesDir("").getAbsolutePath()+"/OPCOMCare/"+ SPreferences.getUserName(MainActivity.this));
				iv_Main_TakeVideo.setImageResource(R.drawable.rec_press);
				iv_Main_PlayBack.setImageResource(R.drawable.playback_lock);
				iv_menu.setImageResource(R.drawable.menu_lock);
				iv_menu.setEnabled(false);
				iv_Main_PlayBack.setEnabled(false);
			} else {
				Log.e(TAG, "2222222");
				handler.removeCallbacks(RecRunnable);
				iv_Main_PlayBack.setImageResource(R.drawable.mian_play_back_state);
				iv_menu.setImageResource(R.drawable.menu_normal_state);
				iv_menu.setEnabled(true);
				iv_Main_PlayBack.setEnabled(true);
				mCameraHandler.stopRecording();
				mRecordPoint.setVisibility(View.GONE);//红色指示灯消失
				iv_Main_TakeVideo.setImageResource(R.drawable.rec_normal);
			}
		}
	}
	private SoundPlay soundPlay;

	/**
	 * Maps levels in steps of two: up to 2 empty, 3 to 4 a quarter, 5 to 6 half, 7 to 8 three
	 * quarters, above 8 full; 7 shows battery_75.
	 */
	private void setBatteryValue(int battery) {
		Log.e(TAG, "bat"+(battery&0XFF));
		if (battery <=2) {
			main_Battery.setImageResource(R.drawable.battery_0);
		} else if (battery <=4) {
			main_Battery.setImageResource(R.drawable.battery_25);
		} else if (battery <=6) {
			main_Battery.setImageResource(R.drawable.battery_50);
		} else if (battery <=8) {
			main_Battery.setImageResource(R.drawable.battery_75);
		} else{
			main_Battery.setImageResource(R.drawable.battery_100);
		}
	}

	/**
	 * Looks up the platform's navigation_bar_height dimension by name in the android package.
	 */
	private int getNavigationBarHeight() {
		Resources resources = this.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		int height = resources.getDimensionPixelSize(resourceId);
		Log.e("dbw", "Navi height:" + height);
		return height;
	}

	/**
	 * Stops the WiFi stream at once and, 300 ms later, finishes this activity and starts the
	 * target screen.
	 */
	private void startIntent(final Class<?> cls) {
		mStreamSelf.stopStream();
		iv_Main_TakePhoto.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				Intent intent = new Intent(MainActivity.this, cls);
				startActivity(intent);
			}
		},300);
	}

	/**
	 * 获取默认分辨率
	 */
	private int getDefaultResolution() {
		// Each default lives in its own preferences file under a key of the same name, and 0 is
		// returned when nothing was stored; the width and height readers follow the same rule.
		SharedPreferences settings = getSharedPreferences("DefaultResolution", MODE_PRIVATE);
		return settings.getInt("DefaultResolution", 0);
	}

	/**
	 * 获取默认高度
	 */
	private int getDefaultHeight() {
		SharedPreferences settings = getSharedPreferences("Height", MODE_PRIVATE);
		return settings.getInt("Height", 0);
	}

	/**
	 * 获取默认宽度
	 */
	private int getDefaultWidth() {
		SharedPreferences settings = getSharedPreferences("Width", MODE_PRIVATE);
		return settings.getInt("Width", 0);
	}

	//==============================================================================================
	/**
	 * 将获取到默认的UVC设置到连接列表中
	 */
	private final void setDefaultUsbDevice() {
		// Only the first filter from device_filter is used and only the first matching device is
		// asked for; an empty filter list throws at get(0).
		final List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);//获取默认配置表
		final List<UsbDevice> devices = mUSBMonitor.getDeviceList(filters.get(0));//更新配置表到包含默认配置的所有设备列表
		if (devices.size() > 0) {
			final UsbDevice device = devices.get(0);
			if (!mHasRequest) {
				// mHasRequest takes requestPermission's return value, so a request that returns
				// false is tried again on the next attach.
				mHasRequest = mUSBMonitor.requestPermission(device);//允许访问USB
			}
		}
	}

	//所需动态权限请求---开始
	private void checkPermissions(String... permissions) {
		// Requests only the permissions findDeniedPermissions returns, all under
		// PERMISSION_REQUESTCODE; nothing happens when that list is empty.
		List<String> needRequestPermissionList = findDeniedPermissions(permissions);
		if (needRequestPermissionList != null && needRequestPermissionList.size() > 0) {
			ActivityCompat.requestPermissions(this,
					needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]),
					PERMISSION_REQUESTCODE);
		}
	}

	/**
	 * 需要进行检测的权限数组
	 */
	protected String[] needPermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.CHANGE_WIFI_STATE,
			Manifest.permission.CAMERA,
	};

	/**
	 * 获取权限集中需要申请权限的列表
	 *
	 * @param permissions
	 * @return
	 */
	private List<String> findDeniedPermissions(String[] permissions) {
		// A permission is listed when it is not granted, and also when granted but
		// shouldShowRequestPermissionRationale returns true.
		List<String> needRequestPermissionList = new ArrayList<>();
		for (String perm : permissions) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				needRequestPermissionList.add(perm);
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
				needRequestPermissionList.add(perm);
			}
		}
		return needRequestPermissionList;
	}

	/**
	 * 检测是否所有的权限都已经授权
	 *
	 * @param grantResults
	 * @return
	 */
	private boolean verifyPermissions(int[] grantResults) {
		// Any result that is not granted makes it false; an empty array counts as all granted.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial stops later automatic requests by clearing isNeedCheck; the default user folder
		// is created whether or not everything was granted.
		if (requestCode == PERMISSION_REQUESTCODE) {
			if (!verifyPermissions(grantResults)) {
				isNeedCheck = false;
			}
			//创建用户文件路径

			Apps.getFileDataManagerHandler().createDefaultUserFolder();
		}
	}

	/**
	 * 显示缺失权限提示
	 */
	private void showMissingPermissionDialog() {
		// Non-cancelable dialog: its cancel button finishes the activity and its settings button
		// opens this app's system details page.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_tips));
		builder.setMessage(getString(R.string.str_Settings));

		// 拒绝, 退出应用
		builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		builder.setPositiveButton(getString(R.string.str_Setting), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startAppSettings();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/***
	 * 启动应用的设置
	 */
	private void startAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI points the details screen at this app.
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}
	//所需动态权限请求---结束

	private SpannableString generateSp(String content) {
		// Each occurrence of the userText and privateText markers becomes a clickable blue span; a
		// click finishes this activity and opens the policy screen with index 1 for userText and 0
		// for privateText. The search resumes at each match's end, so a match is never spanned
		// twice.
		SpannableString sp = new SpannableString(content);
		String userText = "《用户协议》";
		int indexUser = 0;
		while ((indexUser = content.indexOf(userText, indexUser)) > -1) {
			int end = indexUser + userText.length();
			sp.setSpan(new QMUITouchableSpan(getResources().getColor(R.color.blue),
					getResources().getColor(R.color.blue), getResources().getColor(R.color.white), getResources().getColor(R.color.white)) {
				@Override
				public void onSpanClick(View widget) {
					finish();
					Intent intent = new Intent(MainActivity.this, PolicyActivity.class);
					intent.putExtra("index",1);
					startActivity(intent);
				}
			}, indexUser, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			indexUser = end;
		}
		String privateText = "《隐私政策》";
		int indexPrivate = 0;
		while ((indexPrivate = content.indexOf(privateText, indexPrivate)) > -1) {
			int end = indexPrivate + privateText.length();
			sp.setSpan(new QMUITouchableSpan(getResources().getColor(R.color.blue),
					getResources().getColor(R.color.blue), getResources().getColor(R.color.white), getResources().getColor(R.color.white)) {
				@Override
				public void onSpanClick(View widget) {
					finish();
					Intent intent = new Intent(MainActivity.this, PolicyActivity.class);
					intent.putExtra("index",0);
					startActivity(intent);
				}
			}, indexPrivate, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			indexPrivate = end;
		}
		return sp;
	}

	//向sharedpreferences写数据，isFirst是布尔值
	public static void writeFirst(Context mContext, boolean isFirst) {
		SharedPreferences prefs =
				mContext.getSharedPreferences("First", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the flag is stored before the permission request that
		// follows it.
		editor.putBoolean("First", isFirst);
		editor.commit(); //apply()和commit()都是提交数据
	}
	//从sharedpreferences读取是否首次运行
	public static boolean readFirst(Context mContext) {
		SharedPreferences prefs =
				mContext.getSharedPreferences("First", Context.MODE_PRIVATE);
		// Defaults to true, so the agreement is shown until writeFirst stores false.
		return prefs.getBoolean("First", true);
	}
	private void zoomgone(){
	}


	 /**
	  * Pager over PlaybackActivity.photoList. getCount rereads the static list on every call, and
	  * notifyDataSetChanged records the count so getItemPosition answers POSITION_NONE that many
	  * times, which makes the ViewPager rebuild its existing pages.
	  */
	 class SamplePagerAdapter extends PagerAdapter {

		 private List<String> list;
		 private int mChildCount = 0;
		 private LayoutInflater inflater=getLayoutInflater();
		public int getCount() {

			list = PlaybackActivity.photoList;
			Log.e(TAG, "list"+list.size());
			return list.size();
		}
		@Override
		public void notifyDataSetChanged() {
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// After a refresh with 5 photos, the first 5 position queries return POSITION_NONE and
			// later ones fall back to the default answer.
			if (mChildCount > 0) {
				mChildCount--;
				return POSITION_NONE;
			}
			return super.getItemPosition(object);
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			// Each page inflates its own layout, loads the file as a file URI through ImageLoader
			// with the spinner shown while loading, and is added at index 0 of the container,
			// which must be a ViewPager.
			View imageLayout = inflater.inflate(R.layout.item_imagepager, container, false);
			PhotoView imageView = imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = imageLayout.findViewById(R.id.loading);

			String imageWithoutSubSampling=Uri.fromFile(new File(list.get(position))).toString();
			imageLoader.displayImage(imageWithoutSubSampling, imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// message stays null for any fail type not listed below.
					String message = null;
					switch (failReason.getType()) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case DECODING_ERROR:
							message = "Image can't be decoded";
							break;
						case NETWORK_DENIED:
							message = "Downloads are denied";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
					}
					Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
					spinner.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});
			//设置图片点击监听事件
			imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

				@Override
				public void onPhotoTap(View view, float x, float y) {
				}
			});

			((ViewPager) container).addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem returned for this position.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are identified by their view, since instantiateItem returns the view itself as
			// the key.
			return view == object;
		}
	}
	/**
	 * Created in initWidget; the single-shot WiFi photo path notifies it after each capture.
	 */
	SamplePagerAdapter viewPagerAdapter;
	/**
	 * Paths of the photos in the three slots, set when a slot is filled and opened by that slot's
	 * click.
	 */
	private String mode1path,mode2path,mode3path;
	DisplayImageOptions options;
	/**
	 * Writes a 1-based position over the list size, so page 0 of a 4-photo list shows 1/4.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			image_text.setText(String.valueOf(position+1)+"/"+String.valueOf(PlaybackActivity.photoList.size()));
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
}
