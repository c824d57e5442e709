package com.serenegiant.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.views.SwitchConfig;
import com.opcom.carev2.Host;
import com.opcom.carev2.R;
import com.rennedor.nativelibs.NativeLibs;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.widget.UVCCameraTextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The USB camera, its Settings button and SetActivity, with a UVC camera plugged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCameraTest.TextureDisplay.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class UsbCameraTest {
    /**
     * The dialog's items start with this path. The USB stick in the permission test uses 001/003.
     */
    private static final String CAMERA = "/dev/bus/usb/001/002";
    /**
     * The centre colour of each light mode, listed in the order long-presses reach them: RED,
     * BLUE, then back to WHITE.
     */
    private static final int WHITE = 0xFFE8E8E0, RED = 0xFFC03030, BLUE = 0xFF3040C0;

    private Application app;
    private UsbManager usb;
    private SurfaceTexture display;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.writeFirst(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CAMERA); // the user allowed them earlier
        SwitchConfig.writeMute(false, app); // Robolectric's MediaPlayer has no media for the sounds
        NativeLibs.setReachable(false);     // no Wi-Fi camera in reach
        // No camera key is held at the start. press() waits for this to return to 0.
        UVCCamera.pressButton(0);
        Apps.mStreamType = 0;               // statics as in a fresh process
        Apps.mSetMSISnap = false;
        MainActivity.mPreviewSizes = null;
        // Reports 2^31 bytes (2 GiB) of free space.
        Host.freeSpace(1L << 31);
        usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    /** Plugged in (permission held) -> opens at its first size (640x480) -> preview; photo; video. */
    @Test
    public void pluggedInCameraOpensAtFirstSizeShowsPreviewTakesPhotoAndVideo() {
        // The second argument is true, so permission is already held and the app can open the
        // camera without asking.
        shadowOf(usb).addOrUpdateUsbDevice(device(CAMERA, 239, 2), true);
        ActivityController<MainActivity> c = startMain(null);
        MainActivity main = c.get();
        View view = main.findViewById(R.id.camera_view);
        waitForPreview(view);
        assertEquals(1, Apps.mStreamType);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wifi_view).getVisibility());

        main.findViewById(R.id.iv_Main_TakePhoto).performClick();
        assertSize(waitForFile(".jpg", 1), 640, 480);

        View menu = main.findViewById(R.id.iv_menu);
        View gallery = main.findViewById(R.id.iv_Main_Playback);
        main.findViewById(R.id.iv_Main_TakeVideo).performClick();
        File video = waitForFile(".mp4", 1);
        // Menu and gallery stay locked while recording and unlock once it stops.
        assertFalse(menu.isEnabled());
        assertFalse(gallery.isEnabled());
        main.findViewById(R.id.iv_Main_TakeVideo).performClick();
        Host.waitFor("the menu unlocked", menu::isEnabled);
        assertTrue(gallery.isEnabled());
        assertEquals(32, video.length()); // the stand-in's ftyp, then its mdat once stopped
        c.pause().stop().destroy();
    }

    /** Rotate left/right, zoom in/out within its 7 steps, long-press cycles the camera's light mode. */
    @Test
    public void rotateZoomAndLongPressModeChangeTheUsbView() {
        shadowOf(usb).addOrUpdateUsbDevice(device(CAMERA, 239, 2), true);
        ActivityController<MainActivity> c = startMain(null);
        MainActivity main = c.get();
        UVCCameraTextureView view = main.findViewById(R.id.camera_view);
        waitForPreview(view);

        main.findViewById(R.id.iv_Main_RotateLeft).performClick();
        // One left turn from 0 gives 270. Two rights then give 270 + 180 = 450, which wraps to 90.
        // The stored rotate and the view's rotation must agree.
        assertEquals(270, view.getRotate());
        assertEquals(270f, view.getRotation(), 0f);
        main.findViewById(R.id.iv_Main_RotateRight).performClick();
        main.findViewById(R.id.iv_Main_RotateRight).performClick();
        assertEquals(90, view.getRotate());
        assertEquals(90f, view.getRotation(), 0f);

        TextView zoom = main.findViewById(R.id.mian_zomm_text);
        main.findViewById(R.id.iv_mian_enlarge).performClick();
        assertEquals(1.4f, view.getScaleX(), 0f);
        assertEquals("X1.4", zoom.getText().toString());
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // Nine enlarges in all exceed the steps, so the scale stops at its 3.5 top. Eight narrows
        // likewise stop at 1.0.
        for (int i = 0; i < 8; i++) {
            main.findViewById(R.id.iv_mian_enlarge).performClick();
        }
        assertEquals(3.5f, view.getScaleY(), 0f);
        for (int i = 0; i < 8; i++) {
            main.findViewById(R.id.iv_mian_narrow).performClick();
        }
        assertEquals(1.0f, view.getScaleX(), 0f);
        assertEquals("X1.0", zoom.getText().toString());

        // Each long-press moves on one light mode. The wait reads the centre pixel of the last
        // frame drawn.
        for (int colour : new int[]{RED, BLUE, WHITE}) {
            view.performLongClick();
            Host.waitFor("the preview in the next light mode", () -> TextureDisplay.colour(display) == colour);
        }
        c.pause().stop().destroy();
    }

    /** The camera's shutter key takes a photo; its record key starts a recording, the shutter then stops it. */
    @Test
    public void cameraKeysTakePhotoAndStartAndStopRecording() {
        shadowOf(usb).addOrUpdateUsbDevice(device(CAMERA, 239, 2), true);
        ActivityController<MainActivity> c = startMain(null);
        View menu = c.get().findViewById(R.id.iv_menu);
        waitForPreview(c.get().findViewById(R.id.camera_view));
        passKeySetUp();
        // Key 1 is the shutter and key 2 is record. During a recording, 1 stops it instead of
        // taking a photo.
        press(1);
        assertSize(waitForFile(".jpg", 1), 640, 480);
        press(2);
        waitForFile(".mp4", 1);
        assertFalse(menu.isEnabled());
        press(1);
        Host.waitFor("the recording stopped", menu::isEnabled);
        // Gives a stray shutter photo time to appear before the count.
        Host.run(600);
        assertEquals("the shutter stopped the recording and took no photo", 1, files(".jpg").length);
        assertEquals(32, files(".mp4")[0].length());
        c.pause().stop().destroy();
        // After destroy, waits until no thread runs MainActivity's inner classes, so its key
        // reading can't reach the next test.
        Host.waitFor("the screen's key reading to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(MainActivity.class.getName() + "$"))));
    }

    /**
     * A USB stick is not the device_filter's camera and is left alone; a camera plugged in
     * later is asked for, and a refusal leaves it closed; the camera button's dialog lists the
     * devices, picking the camera asks again and a grant opens it; the button closes an open
     * camera; cancelling the dialog leaves the button off.
     */
    @Test
    public void permissionAnswersAndTheCameraButtonsDialogOpenAndCloseTheCamera() throws Exception {
        // This device is granted and not matched by the filter. No permission request and no
        // frames may follow.
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 8, 6), true);
        ActivityController<MainActivity> c = startMain(null);
        MainActivity main = c.get();
        Host.run(300);
        assertNull("nothing asked for a USB stick", permissionRequest());
        assertEquals(0, TextureDisplay.frames(display));

        UsbDevice camera = device(CAMERA, 239, 2);
        // The camera arrives without permission, so the attach broadcast must make the app ask.
        shadowOf(usb).addOrUpdateUsbDevice(camera, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        Host.run(300);
        answerPermission(camera, false);
        Host.run(500);
        assertEquals("the refused camera stays closed", 0, TextureDisplay.frames(display));
        assertNotEquals(1, Apps.mStreamType);

        ToggleButton button = main.findViewById(R.id.camera_button);
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals(2, items.length);
        // The list holds the stick and the camera in no fixed order, so the camera is picked by
        // its path.
        shadowOf(dialog).clickOnItem(items[0].toString().startsWith(CAMERA) ? 0 : 1);
        answerPermission(camera, true);
        waitForPreview(main.findViewById(R.id.camera_view));
        assertEquals(1, Apps.mStreamType);

        // With the camera open, the button closes it.
        button.performClick();
        Host.run(200);
        assertFalse(button.isChecked());
        assertCameraClosed();
        // With the camera closed, a long-press must neither change anything nor throw.
        main.findViewById(R.id.camera_view).performLongClick(); // the light mode needs an open camera

        button.performClick();
        // Cancelling the dialog must leave the button unchecked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertFalse(button.isChecked());
        c.pause().stop().destroy();
    }

    /** Settings opens SetActivity, which lists the camera's sizes; the choice is kept and the next photo has it. */
    @Test
    public void settingsOpensSetActivityWhoseSizeChoiceIsKeptAndUsedByTheNextPhoto() {
        shadowOf(usb).addOrUpdateUsbDevice(device(CAMERA, 239, 2), true);
        ActivityController<MainActivity> c = startMain(null);
        MainActivity main = c.get();
        waitForPreview(main.findViewById(R.id.camera_view));
        // Settings is tapped within a second of the connect, before MainActivity's key set-up runs.
        Intent next = openSettings(main);
        assertTrue(main.isFinishing());
        c.pause().stop().destroy();

        SetActivity set = Robolectric.buildActivity(SetActivity.class, next).setup().get();
        Spinner sizes = set.findViewById(R.id.spin_resolution);
        assertEquals(2, sizes.getCount());
        assertEquals("640x480", sizes.getItemAtPosition(0));
        assertEquals("1280x720", sizes.getItemAtPosition(1));
        assertEquals(0, sizes.getSelectedItemPosition());
        sizes.setSelection(1);
        set.findViewById(R.id.btn_Change_Resolution).performClick();
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        set.findViewById(R.id.iv_Return).performClick();
        Intent back = shadowOf(set).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // Built without an intent, a fresh SetActivity still selects 1, so the choice is stored,
        // not just carried in the intent.
        SetActivity again = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.spin_resolution)).getSelectedItemPosition());

        // Main restarts from SetActivity's return intent. Its next photo must be 1280x720.
        c = startMain(back);
        waitForPreview(c.get().findViewById(R.id.camera_view));
        c.get().findViewById(R.id.iv_Main_TakePhoto).performClick();
        assertSize(waitForFile(".jpg", 1), 1280, 720);
        c.pause().stop().destroy();
    }

    /** A camera that offers no sizes stays closed, and SetActivity then has no size to set. */
    @Test
    public void cameraOfferingNoSizesStaysClosedAndSetActivityHasNothingToSet() {
        // SIZES is static and shared with every later test, so it is put back in finally.
        String[] sizes = UVCCamera.SIZES;
        UVCCamera.SIZES = new String[0];
        try {
            shadowOf(usb).addOrUpdateUsbDevice(device(CAMERA, 239, 2), true);
            ActivityController<MainActivity> c = startMain(null);
            MainActivity main = c.get();
            // 1.5 s gives the open attempt time; no frames may arrive.
            Host.run(1500);
            assertCameraClosed();
            Intent next = openSettings(main);
            c.pause().stop().destroy();

            SetActivity set = Robolectric.buildActivity(SetActivity.class, next).setup().get();
            assertEquals(0, ((Spinner) set.findViewById(R.id.spin_resolution)).getCount());
            set.findViewById(R.id.btn_Change_Resolution).performClick();
            // With no size listed, Change shows no toast.
            assertNull(ShadowToast.getLatestToast());
        } finally {
            UVCCamera.SIZES = sizes;
        }
    }

    // ---- the host's part and helpers ----

    /** Taps Settings on the USB main screen and gives the SetActivity intent it starts. */
    private static Intent openSettings(MainActivity main) {
        main.findViewById(R.id.iv_Main_Setting).performClick();
        Host.waitFor("the next screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** No more preview frames reach the display. */
    private void assertCameraClosed() {
        int shown = TextureDisplay.frames(display);
        Host.run(300);
        assertEquals("the camera closed", shown, TextureDisplay.frames(display));
    }

    /** A USB device as the platform describes it (UsbDevice has no public constructor). */
    private static UsbDevice device(String name, int deviceClass, int subclass) {
        try {
            Constructor<UsbDevice> make = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class,
                    int.class, int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
                    IUsbSerialReader.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
            make.setAccessible(true);
            // The serial reader answers null to every call.
            IUsbSerialReader serial = (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                    new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> null);
            return make.newInstance(name, 0x1234, 0x5678, deviceClass, subclass, 1, "Maker", "Camera", "1.0",
                    new UsbConfiguration[0], serial, false, false, false, false, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's pending request for USB permission, or null. */
    private PendingIntent permissionRequest() {
        // FLAG_NO_CREATE returns the app's existing request or null, and never makes one. Action
        // and package must match the app's intent for the lookup to find it.
        return PendingIntent.getBroadcast(app, 0, new Intent(USBMonitor.ACTION_USB_PERMISSION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    /** The user answers the platform's permission dialog for the request the app made. */
    private void answerPermission(UsbDevice device, boolean granted) throws Exception {
        PendingIntent asked = permissionRequest();
        assertNotNull("the app asked for the permission", asked);
        // The manager's grant is updated first, so a permission check made on the broadcast agrees
        // with the answer.
        shadowOf(usb).addOrUpdateUsbDevice(device, granted);
        asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /** Starts MainActivity with a display for camera_view (Robolectric's TextureView never makes one). */
    private ActivityController<MainActivity> startMain(Intent intent) {
        // Create only, so the display is attached before start and resume open the camera. display
        // is replaced on each start, and frames() counts only this start's texture.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).create();
        display = new SurfaceTexture(false);
        ((UVCCameraTextureView) c.get().findViewById(R.id.camera_view)).setSurfaceTexture(display);
        return c.start().resume().visible();
    }

    /** Waits for the camera reopened at its first size (4:3, see MainActivity's message 4385) and its frames. */
    private void waitForPreview(View view) {
        // 4:3 means width * 3 == height * 4, e.g. 640x480 gives 1920 == 1920.
        Host.waitFor("the view at the first size's 4:3", () -> view.getWidth() > 0 && view.getWidth() * 3 == view.getHeight() * 4);
        int shown = TextureDisplay.frames(display);
        // More than 3 new frames after the resize shows the reopened camera is streaming.
        Host.waitFor("preview frames on the display", () -> TextureDisplay.frames(display) > shown + 3);
    }

    /**
     * Runs the main looper (at real pace, so MainActivity's key threads keep their own rhythm) past
     * the tasks MainActivity posts 1 s after each connect: its key reading.
     */
    private static void passKeySetUp() {
        // 1100 ms is the 1 s delay plus 100 ms of margin.
        long due = SystemClock.uptimeMillis() + 1100;
        Host.waitFor("MainActivity's key set-up", () -> SystemClock.uptimeMillis() >= due);
    }

    /**
     * Presses a camera key and runs the main looper at once until the app has read it: MainActivity
     * reads the keys on the thread of the newest connect, and the main thread writes 0 back.
     */
    private static void press(int key) {
        UVCCamera.pressButton(key);
        // Polls for up to 10 s. Idling the main looper lets it write 0 back.
        for (long end = System.currentTimeMillis() + 10000; UVCCamera.pendingButton() != 0; ) {
            assertTrue("the app read the key", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File[] files(String ext) {
        File[] found = GalleryTest.photoFolder("User").listFiles((d, n) -> n.endsWith(ext));
        // listFiles gives null when the folder is missing; an empty array is returned instead.
        return found == null ? new File[0] : found;
    }

    private File waitForFile(String ext, int count) {
        Host.waitFor(count + " " + ext + " in the user's Photo folder", () -> files(ext).length >= count);
        // Exactly count files, not more.
        assertEquals(count, files(ext).length);
        return files(ext)[0];
    }

    private static void assertSize(File jpeg, int width, int height) {
        Bitmap photo = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(width + "x" + height, photo.getWidth() + "x" + photo.getHeight());
    }

    /**
     * The host's display for a TextureView: a Surface made from a SurfaceTexture (as the app does for
     * camera_view) takes drawings into a bitmap, which a test reads; other Surfaces stay Robolectric's.
     */
    @Implements(Surface.class)
    public static class TextureDisplay extends ShadowNativeSurface {
        /**
         * Weak keys let the textures of finished starts go. The maps are synchronized because
         * frames may be posted on another thread while the test reads them.
         */
        private static final Map<SurfaceTexture, Bitmap> PICTURES = Collections.synchronizedMap(new WeakHashMap<>());
        private static final Map<SurfaceTexture, Integer> FRAMES = Collections.synchronizedMap(new WeakHashMap<>());
        @RealObject private Surface real;
        private SurfaceTexture texture;
        private Bitmap drawing;

        static int frames(SurfaceTexture texture) {
            return FRAMES.getOrDefault(texture, 0);
        }

        static int colour(SurfaceTexture texture) {
            Bitmap picture = PICTURES.get(texture);
            // The centre pixel of the last posted frame, or 0 if nothing has been posted.
            return picture == null ? 0 : picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        }

        @Implementation
        protected void __constructor__(SurfaceTexture surfaceTexture) {
            texture = surfaceTexture;
        }

        @Implementation
        protected boolean isValid() {
            return texture != null || reflector(Real.class, real).isValid();
        }

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            if (texture == null) {
                return reflector(Real.class, real).lockCanvas(dirty);
            }
            // A new 64x48 (4:3) bitmap on every lock, so the stored picture is always the last
            // finished frame.
            drawing = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Implementation
        @Override
        protected void unlockCanvasAndPost(Canvas canvas) {
            if (texture == null) {
                super.unlockCanvasAndPost(canvas);
                return;
            }
            // Picture and count change only on post, so a frame counts once it is complete.
            PICTURES.put(texture, drawing);
            FRAMES.merge(texture, 1, Integer::sum);
        }

        @ForType(Surface.class)
        interface Real {
            @Direct
            boolean isValid();

            @Direct
            Canvas lockCanvas(Rect dirty);
        }
    }
}
