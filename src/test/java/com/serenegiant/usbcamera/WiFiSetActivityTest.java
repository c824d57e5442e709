/*
 * Tests the Wi-Fi camera's settings screen and the menu's quality buttons against the NativeLibs
 * camera calls, whose state the tests set directly and read back afterwards. Each test opens its
 * screen the app's way through openFromMain. dialogAfter and toastAfter click a button and wait
 * for the message it produces, and cameraWidth reads the current size through the library as the
 * stream does. Setup leaves the camera reachable at 640x480 with 2 GiB free. Teardown restores
 * reachability and waits until 640x480 is set again, so sizes changed by one test do not carry
 * into the next.
 */
package com.serenegiant.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.PathConfig;
import com.norretro.ralvator.util.Preferences;
import com.norretro.ralvator.views.SwitchConfig;
import com.opcom.carev2.Host;
import com.opcom.carev2.HostDisplay;
import com.opcom.carev2.R;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * WiFiSetActivity (opened by the main screen's settings button) and the menu's quality
 * buttons (MenuActivity, opened by the menu button): the Wi-Fi camera's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDisplay.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class WiFiSetActivityTest {
    /**
     * Supplies the expected strings and the shared preferences the screens write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Wildcard because the opened screen is either WiFiSetActivity or MenuActivity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void camera() {
        NativeLibs.setReachable(true);
        NativeLibs.nativeCmdSetResolution(640, 480);
        MainActivity.writeFirst(app, false);
        // 1L << 31 is 2147483648 bytes, so free space never limits these tests.
        Host.freeSpace(1L << 31);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // Reachability comes back first, because the resolution command below fails while the
        // camera is out of reach.
        NativeLibs.setReachable(true);
        // Repeats the set until it returns 1, undoing any change to 1280x720.
        Host.waitFor("the camera back at 640x480", () -> NativeLibs.nativeCmdSetResolution(640, 480) == 1);
    }

    /** Starts the main screen, lets the camera's stream come, and taps the button that opens cls. */
    private void openFromMain(int button, Class<? extends Activity> cls) {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        // Waits until the stream is up with a known video format; the resolution and quality
        // buttons fail without that format.
        Host.waitFor("the camera's stream", () -> Apps.mStreamType == 2 && StreamSelf.mVideoFormat > 0);
        main.findViewById(button).performClick();
        // The button finishes the main screen; the next intent is read only once that has
        // happened.
        Host.waitFor("the next screen", main::isFinishing);
        controller = Robolectric.buildActivity(cls, shadowOf(main).getNextStartedActivity()).setup();
        // The main screen is taken down only after its intent has been read, leaving the new
        // screen as the only one running.
        mc.pause().stop().destroy();
        screen = controller.get();
    }

    private String dialogAfter(int button) {
        // Cleared first, so a dialog from an earlier step cannot satisfy the wait.
        ShadowAlertDialog.reset();
        screen.findViewById(button).performClick();
        Host.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String toastAfter(int button) {
        // Cleared first for the same reason, since the latest toast would otherwise still be
        // there.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        Host.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private void type(int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The picture width the camera sends now, asked through the library as the stream does. */
    private static int cameraWidth() {
        // VideoParams is an inner class, so it needs a StreamSelf instance to be created.
        StreamSelf.VideoParams size = new StreamSelf().new VideoParams();
        NativeLibs camera = new NativeLibs();
        // The preview is started before the format is read, the same order the stream uses.
        camera.startPreview();
        camera.getVideoFormat(size);
        return size.video_width;
    }

    private int background(int id) {
        // Gives the drawable resource the background came from, so states can be compared by
        // R.drawable id.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void nameAndPasswordRulesClearAndRebootReachTheCamera() {
        openFromMain(R.id.iv_Main_Setting, WiFiSetActivity.class);
        String ok = app.getString(R.string.str_set_setok);
        // Kept so the test can show that rejected or failed changes leave the name alone.
        String name = NativeLibs.wifiName();
        type(R.id.edt_Change_Name, "");
        assertEquals(app.getString(R.string.str_set_namenull), dialogAfter(R.id.btn_Change_Name));
        // This name is 32 characters and is refused like an empty one; the 31-character name below
        // is accepted.
        type(R.id.edt_Change_Name, "N234567890123456789012345678901X");
        assertEquals(app.getString(R.string.str_set_namenull), dialogAfter(R.id.btn_Change_Name));
        assertEquals(name, NativeLibs.wifiName());
        type(R.id.edt_Change_Name, "N234567890123456789012345678901");
        assertEquals(ok, dialogAfter(R.id.btn_Change_Name));
        assertEquals("N234567890123456789012345678901", NativeLibs.wifiName());

        // Seven characters are refused and eight are accepted.
        type(R.id.edt_Change_Password, "1234567");
        assertEquals(app.getString(R.string.str_set_lessthaneight), dialogAfter(R.id.btn_Change_Password));
        type(R.id.edt_Change_Password, "12345678");
        assertEquals(ok, dialogAfter(R.id.btn_Change_Password));
        assertEquals("12345678", NativeLibs.wifiPassword());
        // Clearing stores an empty password.
        assertEquals(ok, dialogAfter(R.id.btn_Clear_Password));
        assertEquals("", NativeLibs.wifiPassword());

        // With the camera out of reach the change reports failure, and the name stays at its
        // earlier value.
        NativeLibs.setReachable(false);
        type(R.id.edt_Change_Name, "Other");
        assertEquals(app.getString(R.string.str_set_setfail), dialogAfter(R.id.btn_Change_Name));
        NativeLibs.setReachable(true);
        assertEquals("N234567890123456789012345678901", NativeLibs.wifiName());

        assertEquals(ok, dialogAfter(R.id.btn_Reboot));
        // Right after the reboot the battery reads -1, then goes back to 0 or more once the camera
        // answers again.
        assertEquals(-1, NativeLibs.nativeCmdGetBattery());
        Host.waitFor("the camera up again", () -> NativeLibs.nativeCmdGetBattery() >= 0);
    }

    @Test
    public void sizesFormatSizeChoiceSdCardTurnAndWifiSettings() {
        openFromMain(R.id.iv_Main_Setting, WiFiSetActivity.class);
        Spinner sizes = screen.findViewById(R.id.spin_resolution);
        // The camera's sizes reach the spinner asynchronously; three are listed, from 640*480 at
        // index 0 to 1280*720 at index 2.
        Host.waitFor("the camera's sizes", () -> sizes.getCount() == 3);
        assertEquals("640*480", sizes.getItemAtPosition(0));
        assertEquals("1280*720", sizes.getItemAtPosition(2));
        assertEquals("MJPEG", ((Spinner) screen.findViewById(R.id.spin_video_format)).getSelectedItem());

        sizes.setSelection(2);
        assertEquals(app.getString(R.string.str_set_setok), dialogAfter(R.id.btn_Change_Resolution));
        assertEquals(1280, cameraWidth());
        // The chosen size is also saved, so the width and height persist in DefaultResolution.
        SharedPreferences kept = app.getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE);
        assertEquals(1280, kept.getInt("width", 0));
        assertEquals(720, kept.getInt("height", 0));

        // As after a start where the camera has not answered yet: no stream format is known.
        StreamSelf.mVideoFormat = 0;
        // Without a known format the change is refused and the camera keeps 1280.
        sizes.setSelection(1);
        assertEquals(app.getString(R.string.str_set_setfail), dialogAfter(R.id.btn_Change_Resolution));
        assertEquals(1280, cameraWidth());

        // Reads back the switch states the screen saves.
        SwitchConfig config = new SwitchConfig(app);
        // With no external card found the switch shows a toast, stays off and keeps the built-in
        // storage selected.
        screen.findViewById(R.id.switchBtn_SdcardChoose).performClick();
        assertEquals(app.getString(R.string.str_playback_notfindexcard), ShadowToast.getTextOfLatestToast());
        assertFalse(config.readSdcardChoose());
        assertEquals(PathConfig.SdcardSelector.BUILT_IN, PathConfig.sdcardItem);

        // Each click flips the saved turn setting.
        screen.findViewById(R.id.switchBtn_TurnDirection).performClick();
        assertTrue(config.readTurnLeftRight());
        screen.findViewById(R.id.switchBtn_TurnDirection).performClick();
        assertFalse(config.readTurnLeftRight());

        // Opens the system Wi-Fi settings.
        screen.findViewById(R.id.btn_jump_setting).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void menuQualityButtonsSetTheCamerasSizeOnceItsFormatIsKnown() {
        openFromMain(R.id.iv_menu, MenuActivity.class);
        // Waits until the menu's answer marks the 640 button, matching the camera's size.
        Host.waitFor("640 marked", () -> background(R.id.MenuSetting_VideoHi_s) == R.drawable.icon_style_down_yellow);
        Host.run(600); // the rest of the menu's size queries come back
        String ok = app.getString(R.string.str_set_setok);
        String fail = app.getString(R.string.str_set_setfail);
        // A nonzero scale is stored first, so the test can show that choosing a size sets it to 0.
        Preferences.setWifiScale(app, 3);
        assertEquals(ok, toastAfter(R.id.MenuSetting_VideoHi));
        assertEquals(1280, cameraWidth());
        assertEquals(0, Preferences.getWifiScale(app));
        // The chosen button takes the yellow background and the other turns grey.
        assertEquals(R.drawable.icon_style_down_yellow, background(R.id.MenuSetting_VideoHi));
        assertEquals(R.drawable.icon_style_up_grey, background(R.id.MenuSetting_VideoHi_s));
        assertEquals(ok, toastAfter(R.id.MenuSetting_VideoHi_s));
        assertEquals(640, cameraWidth());

        // Out of reach the menu reports failure and the width stays 640.
        NativeLibs.setReachable(false);
        assertEquals(fail, toastAfter(R.id.MenuSetting_VideoHi));
        NativeLibs.setReachable(true);
        assertEquals(640, cameraWidth());

        // With no format known the button fails; after 300 ms the width is still 640, so no
        // delayed command changed it.
        StreamSelf.mVideoFormat = 0;
        assertEquals(fail, toastAfter(R.id.MenuSetting_VideoHi));
        Host.run(300);
        assertEquals(640, cameraWidth());
    }
}
