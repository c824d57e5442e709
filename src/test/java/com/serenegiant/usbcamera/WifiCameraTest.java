/*
 * Drives the main screen against the NativeLibs camera and the HostDisplay view shadow, which
 * counts frames and exposes the picture drawn. Each test sets the camera state it needs, then
 * start builds MainActivity and waits for live frames. The helpers list files in the current
 * user's photo folder, wait until JPEGs are complete and videos exist, compare colours channel by
 * channel, and tap seek bars at a fraction of their track. The tests cover live view, loss of
 * connection, photos, recording, the raw stream, lights, the camera's keys and the three-photo
 * slots.
 */
package com.serenegiant.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.MyDateUtils;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.views.MySurfaceView1;
import com.opcom.carev2.Host;
import com.opcom.carev2.HostDisplay;
import com.opcom.carev2.R;
import com.rennedor.nativelibs.MLRTCTime;
import com.rennedor.nativelibs.NativeLibs;
import com.rennedor.nativelibs.StreamSelf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** The main screen with the Wi-Fi camera stand-in: live view, photo, video, lights, its keys and the multi-spectral snap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDisplay.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class WifiCameraTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Centre colours seen in the live view while a photo is awaited; the shutter test matches the
     * saved photo against these.
     */
    private final Set<Integer> shown = new HashSet<>();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The shadow behind the live view, read for its frame count and current picture.
     */
    private HostDisplay display;

    @Before
    public void camera() {
        NativeLibs.setReachable(true);
        // 80 percent and not charging, which the live-view test expects to show as the 75 icon.
        NativeLibs.setBattery(80, false);
        NativeLibs.nativeCmdSetResolution(640, 480);
        // The shutter test relies on this round-view setting, which gives the circle inside its
        // 1920x1080 photo.
        Apps.mSetCircular = true;
        // Off by default; the slot tests turn it on before they build the screen.
        Apps.mSetMSISnap = false;
        MainActivity.writeFirst(app, false);
        Host.freeSpace(1L << 31);
    }

    @After
    public void close() {
        // Null when a test never built the main screen, as in the raw stream test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        display = Shadow.extract(main.findViewById(R.id.wifi_view));
        // More than three frames and the stream type both have to appear before any test acts.
        Host.waitFor("live frames", () -> display.frames() > 3 && Apps.mStreamType == 2);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private boolean enabled(int id) {
        return main.findViewById(id).isEnabled();
    }

    private int drawable(int id) {
        // Resource id of the drawable shown, for comparison with R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private File[] files(String suffix) {
        // The suffix match is case sensitive, so ".jpg" does not pick up files named ".JPG".
        File[] found = GalleryTest.photoFolder(SPreferences.getUserName(app)).listFiles((d, name) -> name.endsWith(suffix));
        // listFiles gives null when the folder is missing or unreadable; that counts as no files.
        return found == null ? new File[0] : found;
    }

    /** Waits for one finished photo, noting the colours the live view shows meanwhile. */
    private Bitmap photo() {
        Host.waitFor("a photo", () -> {
            // Samples the live centre on every poll, so shown collects the frames displayed while
            // the photo is being saved.
            shown.add(centre(display.picture()));
            File[] jpg = files(".jpg");
            // Exactly one JPEG, and only once it is complete.
            return jpg.length == 1 && written(jpg[0]);
        });
        return BitmapFactory.decodeFile(files(".jpg")[0].getPath());
    }

    /** True once the JPEG's end marker is on disk: a file still being written decodes with its lower part empty. */
    private static boolean written(File jpeg) {
        try (RandomAccessFile f = new RandomAccessFile(jpeg, "r")) {
            // A file shorter than two bytes cannot hold the end marker yet.
            if (f.length() < 2) {
                return false;
            }
            f.seek(f.length() - 2);
            // A JPEG ends with the bytes FF D9, so these two last bytes mark a finished file.
            return f.read() == 0xFF && f.read() == 0xD9;
        } catch (IOException e) {
            // A file that cannot be read counts as not yet written.
            return false;
        }
    }

    /** Waits for the n-th video file and gives it the metadata a phone would read from it. */
    private File recording(int n) {
        Host.waitFor("the video file", () -> files(".mp4").length == n);
        // File.compareTo orders by path, so with names made from the time the greatest path is the
        // newest video.
        File video = Arrays.stream(files(".mp4")).max(File::compareTo).get();
        // Registered per path, so a MediaMetadataRetriever on this file reports 640x480 and 1000
        // ms.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        return video;
    }

    private static int centre(Bitmap b) {
        // Integer division picks the centre; for 1920x1080 that is pixel (960, 540).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static boolean near(int a, int b) {
        // Shifts 0, 8 and 16 cover blue, green and red; alpha is ignored.
        for (int shift = 0; shift < 24; shift += 8) {
            // Each channel may differ by at most 10: 0xFF101010 and 0xFF1A1010 differ by exactly
            // 10 in red and are near, while 0xFF1B1010 is not.
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 10) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void liveViewShowsFramesRateClockAndBattery() {
        start();
        int frames = display.frames();
        // At least six more frames must arrive, so the view keeps drawing rather than showing a
        // single frame.
        Host.waitFor("more frames", () -> display.frames() > frames + 5);
        // The centre differs from black, so the frames hold picture content.
        assertFalse(near(0xFF000000, centre(display.picture())));
        TextView rate = main.findViewById(R.id.txt_FPS);
        // The rate label shows a whole number without a leading zero, followed by KB.
        Host.waitFor("the rate", () -> rate.getText().toString().matches("[1-9][0-9]*KB"));
        TextView date = main.findViewById(R.id.Menu_Date);
        TextView time = main.findViewById(R.id.Menu_Time);
        Host.waitFor("the clock", () -> date.getText().toString().equals(MyDateUtils.getTimeNowDate())
                && time.getText().toString().equals(MyDateUtils.getTimeHour_Min()));

        // Battery 80 shows the 75 icon, 10 shows the empty icon, and charging shows the charge
        // icon even at 10.
        Host.waitFor("battery 75", () -> drawable(R.id.main_Battery) == R.drawable.battery_75);
        NativeLibs.setBattery(10, false);
        Host.waitFor("battery empty", () -> drawable(R.id.main_Battery) == R.drawable.battery_0);
        NativeLibs.setBattery(10, true);
        Host.waitFor("charging", () -> drawable(R.id.main_Battery) == R.drawable.battery_charge);
    }

    @Test
    public void outOfReachShowsNotConnectedPanelWhoseButtonsWork() {
        start();
        View panel = main.findViewById(R.id.layout_no_connect);
        assertEquals(View.GONE, panel.getVisibility());
        NativeLibs.setReachable(false);
        // Five seconds of clock pass before the screen notices the loss, then the panel must
        // appear.
        Host.run(5000);
        Host.waitFor("the not-connected panel", () -> panel.getVisibility() == View.VISIBLE);

        // Yes opens the system Wi-Fi settings but leaves the panel up.
        click(R.id.btn_yes);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // No hides the panel; the earlier intent was already taken, so null shows that nothing new
        // started.
        click(R.id.btn_no);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shutterWritesJpegOfTheCurrentFrame() {
        start();
        click(R.id.iv_Main_TakePhoto);
        Bitmap photo = photo();
        // A 640x480 frame in the round view: a 1080 circle centred at the top of 1920x1080.
        assertEquals(1920, photo.getWidth());
        assertEquals(1080, photo.getHeight());
        int colour = centre(photo);
        // The photo's centre must match a colour actually shown live; the hex value labels a
        // failure.
        assertTrue(Integer.toHexString(colour), shown.stream().anyMatch(c -> near(c, colour)));
        // Pixel (20, 20) lies outside the circle and stays black.
        assertTrue(near(0xFF000000, photo.getPixel(20, 20)));
    }

    @Test
    public void recordLocksMenuAndStopsIntoMp4AndLowSpaceIsRefused() {
        // Registers an H.264 encoder with Robolectric's codec list that accepts semi-planar YUV420
        // up to 1280x720, so the app's encoder lookup succeeds.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.h264.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build()).build());
        // The host's encoder turns each YUV frame into a 5-byte coded frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 2, 64, (in, out) -> {
            // Every coded frame is these same five bytes.
            out.put(new byte[] {0, 0, 0, 1, 0x65});
            // Marks the whole input frame as used up.
            in.position(in.limit());
        }));
        start();
        View point = main.findViewById(R.id.Menu_record_point);
        click(R.id.iv_Main_TakeVideo);
        // While recording, the menu and playback buttons are disabled and the menu icon shows a
        // lock.
        assertFalse(enabled(R.id.iv_menu));
        assertFalse(enabled(R.id.iv_Main_Playback));
        assertEquals(R.drawable.menu_lock, drawable(R.id.iv_menu));
        // The REC point must blink on and then off again.
        Host.waitFor("the REC point blinks", () -> point.getVisibility() == View.VISIBLE);
        Host.waitFor("and off", () -> point.getVisibility() == View.GONE);
        File video = recording(1);
        Host.waitFor("coded frames in the file", () -> video.length() > 0); // the encoder runs on its own threads

        click(R.id.iv_Main_TakeVideo);
        // Stopping enables both buttons again.
        assertTrue(enabled(R.id.iv_menu));
        assertTrue(enabled(R.id.iv_Main_Playback));
        // After 1700 ms the blinking has ended and the point stays hidden.
        Host.run(1700);
        assertEquals(View.GONE, point.getVisibility());
        assertTrue(video.length() > 0);
        // Each coded frame is 5 bytes, so a length divisible by 5 shows the file holds whole
        // frames only.
        assertEquals(0, video.length() % 5);

        // 200L << 20 is 209715200 bytes, which the app treats as too little and refuses to record.
        Host.freeSpace(200L << 20);
        click(R.id.iv_Main_TakeVideo);
        Host.waitFor("the toast", () -> app.getString(R.string.SD_card_full).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal creates no second video.
        assertEquals(1, files(".mp4").length);
    }

    /** True once the video file has a MediaStore row, as stopping a recording registers it. */
    private boolean registered(File video) {
        // Searches the insert statements the content resolver shadow recorded for a row whose
        // DISPLAY_NAME equals the file's name.
        return shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .anyMatch(i -> video.getName().equals(i.getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME)));
    }

    /**
     * The recording stream, joined as MainActivity joins it: a recording asked for before the camera's
     * first frame (the camera is out of reach) starts with that frame, and the stream stopped
     * while recording (MainActivity's onStop) registers the video.
     */
    @Test
    public void recordingAskedBeforeTheFirstFrameStartsWithItAndStoppingTheStreamRegistersIt() {
        // Out of reach, the stream gets no first frame yet.
        NativeLibs.setReachable(false);
        // The stream is built directly, with two surface views and a main-looper handler, instead
        // of through the screen.
        StreamSelf stream = new StreamSelf(app, new MySurfaceView1(app, null), new Handler(Looper.getMainLooper()),
                new MySurfaceView1(app, null));
        stream.startStream();
        // Recording is asked for while no frame has arrived.
        stream.startRecord();
        // 300 ms pass with still no frame.
        Host.run(300);
        NativeLibs.setReachable(true);
        // Once frames come, the recording must create its file.
        File video = recording(1);
        assertTrue(StreamSelf.isRecording);
        // Stopping the stream during a recording has to register the video and clear the recording
        // flag.
        stream.stopStream();
        assertTrue(registered(video));
        assertFalse(StreamSelf.isRecording);
        stream.destroy();
    }

    private static String lights() {
        // Mode, white, red and blue as one string, such as "2 50 100 100", so a single comparison
        // checks all four values.
        return NativeLibs.nativeCmdGetPWMMode() + " " + NativeLibs.nativeCmdGetPWM(NativeLibs.PWM_WHITE) + " "
                + NativeLibs.nativeCmdGetPWM(NativeLibs.PWM_RED) + " " + NativeLibs.nativeCmdGetPWM(NativeLibs.PWM_BLUE);
    }

    /** Waits for the camera's light mode and white, red and blue values, and checks they stay. */
    private void waitForLights(String expected) {
        Host.waitFor("lights " + expected, () -> lights().equals(expected));
        // The values are checked again 400 ms later, so a later command overwriting them fails the
        // test.
        Host.run(400);
        assertEquals(expected, lights());
    }

    private int slide(int id, float at) {
        SeekBar bar = main.findViewById(id);
        // Maps a fraction onto the track inside the padding: width 300 with padding 10 on each
        // side and at 0.3 gives 10 + 0.3 * 280 = 94.
        float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // Down and up at the same x, 50 ms apart, make a tap that jumps the bar to that point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Returns the progress the bar took, which the caller then expects on the camera.
        return bar.getProgress();
    }

    @Test
    public void lightButtonsSlidersAndModesDriveTheCamerasLights() {
        start();
        // Each up tap raises white by 20, and the down tap lowers it by 20.
        click(R.id.iv_mian_light_up);
        Host.waitFor("white 20", () -> NativeLibs.nativeCmdGetPWM(NativeLibs.PWM_WHITE) == 20);
        click(R.id.iv_mian_light_up);
        Host.waitFor("white 40", () -> NativeLibs.nativeCmdGetPWM(NativeLibs.PWM_WHITE) == 40);
        Host.run(300); // the camera's answer reaches the screen before the next tap, as with a person's taps
        click(R.id.iv_main_light_down);
        Host.waitFor("white 20 again", () -> NativeLibs.nativeCmdGetPWM(NativeLibs.PWM_WHITE) == 20);

        // The mode button alternates between mode 1 and mode 2; mode 2's values depend on
        // btn_mode, which changes them from 50 100 100 to 0 100 0.
        click(R.id.iv_mode);
        waitForLights("1 100 0 0");
        click(R.id.iv_mode);
        waitForLights("2 50 100 100");
        click(R.id.btn_mode);
        assertEquals("模式B", ((TextView) main.findViewById(R.id.btn_mode)).getText().toString());
        click(R.id.iv_mode);
        waitForLights("1 100 0 0");
        click(R.id.iv_mode);
        waitForLights("2 0 100 0");

        click(R.id.btn_led);
        Host.run(100);
        // The LED panel opens within 100 ms.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_led).getVisibility());
        int w = slide(R.id.seekbarwpwm, 0.3f);
        int r = slide(R.id.seekbarrpwm, 0.6f);
        int b = slide(R.id.seekbarbpwm, 0.9f);
        // Positions 0.3, 0.6 and 0.9 must yield increasing values, shown together in the failure
        // message.
        assertTrue(w + " " + r + " " + b, w > 0 && w < r && r < b);
        // In mode 2 the camera takes exactly the three slider values.
        waitForLights("2 " + w + " " + r + " " + b);
        assertEquals("红灯：" + r, ((TextView) main.findViewById(R.id.text_r)).getText().toString());

        // Mode buttons take effect at once and confirm with a toast.
        click(R.id.btn_m3);
        assertEquals(3, NativeLibs.nativeCmdGetPWMMode());
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_m1);
        assertEquals(1, NativeLibs.nativeCmdGetPWMMode());

        // Each tap turns the live view on by a quarter turn.
        MySurfaceView1 view = main.findViewById(R.id.wifi_view);
        int before = view.getRotate();
        click(R.id.btn_Rotate);
        int first = view.getRotate();
        assertTrue(first != before);
        click(R.id.btn_Rotate);
        // Adding 360 before the modulo keeps a wrap positive: from 270 to 0 gives (0 - 270 + 360)
        // % 360 = 90.
        assertEquals(90, (view.getRotate() - first + 360) % 360);
    }

    @Test
    public void cameraKeysTakePhotoToggleRecordingSetModeAndClockIsSetOnConnect() {
        // The camera's clock starts at year 2000, so any other year shows that connecting set it.
        MLRTCTime old = new MLRTCTime();
        old.year = 2000;
        NativeLibs.nativeCmdSetDeviceRTCTime(old);
        NativeLibs.nativeCmdSetPWMMode(1);
        start();
        Host.waitFor("the camera's clock", () -> NativeLibs.clock().year != 2000);
        MLRTCTime set = NativeLibs.clock();
        Calendar clock = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1.
        clock.set(set.year, set.month - 1, set.day, set.hour, set.minute, set.second);
        // The camera's clock must be within 10 s of the phone's.
        assertTrue(Math.abs(clock.getTimeInMillis() - System.currentTimeMillis()) < 10000);

        // The shutter key takes a photo, the same as the on-screen button.
        NativeLibs.pressKey(NativeLibs.KEY_SHUTTER);
        photo();

        NativeLibs.pressKey(NativeLibs.KEY_RECORD);
        // The disabled menu button shows that recording has started.
        Host.waitFor("recording", () -> !enabled(R.id.iv_menu));
        recording(1);
        NativeLibs.pressKey(NativeLibs.KEY_RECORD);
        Host.waitFor("stopped", () -> enabled(R.id.iv_menu));
        Host.run(1000); // videos are named by the second
        NativeLibs.pressKey(NativeLibs.KEY_RECORD);
        Host.waitFor("recording again", () -> !enabled(R.id.iv_menu));
        // The second recording makes a second file, named a second later.
        recording(2);
        // The shutter key during a recording stops it instead of taking a photo, so the JPEG count
        // stays at one.
        NativeLibs.pressKey(NativeLibs.KEY_SHUTTER);
        Host.waitFor("stopped by the shutter", () -> enabled(R.id.iv_menu));
        assertFalse(StreamSelf.isRecording);
        assertEquals(1, files(".jpg").length);

        TextView mode = main.findViewById(R.id.tv_mode);
        // The mode key steps through modes 1, 2 and 3 and back to 1, with the label following.
        NativeLibs.pressKey(NativeLibs.KEY_MODE);
        Host.waitFor("mode 2", () -> NativeLibs.nativeCmdGetPWMMode() == 2);
        assertEquals("Mode 2", mode.getText().toString());
        NativeLibs.pressKey(NativeLibs.KEY_MODE);
        Host.waitFor("mode 3", () -> NativeLibs.nativeCmdGetPWMMode() == 3);
        NativeLibs.pressKey(NativeLibs.KEY_MODE);
        Host.waitFor("mode 1", () -> NativeLibs.nativeCmdGetPWMMode() == 1);
        assertEquals("Mode 1", mode.getText().toString());
    }

    @Test
    public void multiSpectralShutterFillsThreeSlotsThatOpenTheirPhotos() {
        Apps.mSetMSISnap = true;
        start();
        click(R.id.iv_Main_TakePhoto);
        // A single shutter tap writes three photos.
        Host.waitFor("three photos", () -> files(".jpg").length == 3);
        ImageView slot3 = main.findViewById(R.id.iv_mode3);
        Host.waitFor("the third slot", () -> slot3.getDrawable() != null);
        // Gives the slots time to settle before their state is checked.
        Host.run(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_photo).getVisibility());
        // After the three photos the light mode is back to 1.
        assertEquals(1, NativeLibs.nativeCmdGetPWMMode());

        slotsOpenTheirPhotos();

        View live = main.findViewById(R.id.liveview);
        // Width of the live view before any slot is enlarged.
        int small = live.getLayoutParams().width;
        // layout1 hides slot 1 and the live surface and widens the live view; layout2 restores
        // both and the width.
        click(R.id.layout1);
        assertEquals(View.GONE, main.findViewById(R.id.iv_mode1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wifi_view).getVisibility());
        assertTrue(live.getLayoutParams().width > small);
        click(R.id.layout2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_mode1).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.wifi_view).getVisibility());
        assertEquals(small, live.getLayoutParams().width);

        // A user added in the menu becomes current: on the main screen opened again, one shutter
        // tap fills the slots with her three new photos.
        click(R.id.iv_menu);
        // The menu button finishes the main screen.
        Host.waitFor("the menu opens", () -> main.isFinishing());
        // The old screen is taken down before the menu runs, so a single main screen exists at a
        // time.
        controller.pause().stop().destroy();
        // The menu is built directly and its add-user button opens the dialog that ScreensTest
        // fills in.
        Robolectric.buildActivity(MenuActivity.class).setup().get().findViewById(R.id.MenuSetting_UserAdd).performClick();
        ScreensTest.addUserDialog("Noor");
        start();
        click(R.id.iv_Main_TakePhoto);
        Host.waitFor("three photos of Noor's", () -> files(".jpg").length == 3);
        Host.run(1000);
        // The new photos go under the new user's Photo folder, showing that user became current.
        assertTrue(files(".jpg")[0].getPath().contains("/OPCOMCare/Noor/Photo/"));
        slotsOpenTheirPhotos();
    }

    /** Photos copied in with an upper-case .JPG fill the slots too, and the viewer a slot opens shares that photo. */
    @Test
    public void slotOpensAnUpperCaseJpgInTheViewerWhichSharesIt() throws Exception {
        Apps.mSetMSISnap = true;
        Host.forgetFileProviderRoots();
        String user = SPreferences.getUserName(app);
        // Uppercase .JPG names; first is kept, since slot 1 must open and share it.
        File first = GalleryTest.media(user, "20260101000001.JPG", 3);
        GalleryTest.media(user, "20260101000002.JPG", 2);
        GalleryTest.media(user, "20260101000003.JPG", 1);
        // Out of reach, no new photo can be taken, so the slots can only come from these three
        // files.
        NativeLibs.setReachable(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.waitFor("the slots", () -> main.findViewById(R.id.layout_photo).getVisibility() == View.VISIBLE);
        click(R.id.iv_mode1);
        // The viewer is built from the intent the slot click started.
        IamgeActivity viewer = Robolectric.buildActivity(IamgeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        viewer.findViewById(R.id.PlayBack_Share).performClick();
        // The send intent is nested in EXTRA_INTENT, the way a chooser carries it.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first shared stream is the photo slot 1 opened.
        assertEquals(first.getName(), streams.get(0).getLastPathSegment());
    }

    /**
     * On a main screen opened again, the LED panel's slider works before the camera answers
     * (each screen has its own status poll, which readies the commands).
     */
    @Test
    public void ledSliderOfAMainScreenOpenedAgainWorksBeforeTheCameraAnswers() {
        start();
        // The first screen is taken down and the camera put out of reach, so the second screen
        // gets no answer.
        controller.pause().stop().destroy();
        NativeLibs.setReachable(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // 700 ms lets the new screen's own status poll run.
        Host.run(700);
        click(R.id.btn_led);
        // The middle of the white slider; the label must follow before any camera answer.
        int w = slide(R.id.seekbarwpwm, 0.5f);
        Host.run(100);
        assertEquals("白灯：" + w, ((TextView) main.findViewById(R.id.text_w)).getText().toString());
    }

    /** Slot n shows the n-th of the current user's three photos (names are times) and opens it in the viewer. */
    private void slotsOpenTheirPhotos() {
        // Names are times, so sorted paths run oldest first and photos[i] belongs to slot i.
        String[] photos = Arrays.stream(files(".jpg")).map(File::getPath).sorted().toArray(String[]::new);
        int[] slots = {R.id.iv_mode1, R.id.iv_mode2, R.id.iv_mode3};
        for (int i = 0; i < 3; i++) {
            ImageView slot = main.findViewById(slots[i]);
            assertTrue(slot.getDrawable() != null);
            click(slots[i]);
            // Each click starts the viewer with that slot's photo path in the "url" extra.
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(IamgeActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(photos[i], open.getStringExtra("url"));
        }
    }
}
