/*
 * Runs MainActivity under Robolectric with the HostDisplay shadow, so the live view's SurfaceView
 * gets a surface whose posted frames can be counted. Before each test, host resets static state in
 * Apps and NativeLibs and gives the storage 2 GiB free, since those statics outlive a single
 * activity. The two agreement tests start with focus and act on the dialog; the others store the
 * first-run flag as false first. Tests that need the Wi-Fi camera wait with connected(), and waits
 * use Host's real-time loops because the stream and its sounds work on other threads.
 */
package com.serenegiant.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.Preferences;
import com.norretro.ralvator.views.MySurfaceView1;
import com.norretro.ralvator.views.SwitchConfig;
import com.opcom.carev2.Host;
import com.opcom.carev2.HostDisplay;
import com.opcom.carev2.R;
import com.rennedor.nativelibs.NativeLibs;
import com.rennedor.nativelibs.StreamSelf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The main screen's own controls: the agreement, Wi-Fi zoom, child mode, round view, mute,
 *  settings (Wi-Fi half) and back twice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDisplay.class)
public class MainScreenTest {
    /**
     * Robolectric's application for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void host() {
        // 1L << 31 is 2,147,483,648 bytes, which Host turns into 524,288 blocks of 4096 bytes.
        Host.freeSpace(1L << 31);
        NativeLibs.setReachable(true);
        // Stream type 0 is the not-yet-connected state; connected() waits for it to become 2.
        Apps.mStreamType = 0;
        // The round-view test expects to start with the circular icon, matching this true.
        Apps.mSetCircular = true;
        Apps.mSetMSISnap = false;
    }

    /**
     * With focus true a window-focus-gained event follows setup; only the agreement tests use it.
     */
    private ActivityController<MainActivity> start(boolean focus) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        return focus ? c.windowFocusChanged(true) : c;
    }

    private static void close(ActivityController<MainActivity> c) {
        c.pause().stop().destroy();
    }

    private static void connected() {
        // Connected, and the live view has taken its pending scale reset (first frame drawn).
        Host.waitFor("the Wi-Fi camera", () -> Apps.mStreamType == 2 && StreamSelf.mVideoFormat > 0 && !Apps.mSetScale);
    }

    private static int icon(ImageView v) {
        // The resource id the icon's drawable was created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static ClickableSpan link(TextView content, String marker) {
        // Finds the single ClickableSpan covering the marker text; the assertion fails with the
        // marker as its message if there are none or several.
        Spanned text = (Spanned) content.getText();
        int at = text.toString().indexOf(marker);
        ClickableSpan[] spans = text.getSpans(at, at + marker.length(), ClickableSpan.class);
        assertEquals(marker, 1, spans.length);
        return spans[0];
    }

    /**
     * A link click finishes the main screen and starts PolicyActivity with the given index; the
     * policy's return button then finishes it and starts MainActivity.
     */
    private void opensPolicy(Dialog agreement, MainActivity main, String marker, int index, int title, int text) {
        TextView content = agreement.findViewById(R.id.content);
        link(content, marker).onClick(content);
        assertTrue(main.isFinishing());
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(index, sent.getIntExtra("index", -1));
        // The policy screen is built from the intent the main screen sent, so its extras are the
        // real ones.
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, sent).setup().get();
        assertEquals(app.getString(title), ((TextView) policy.findViewById(R.id.policy_title)).getText().toString());
        assertEquals(app.getString(text), ((TextView) policy.findViewById(R.id.policy_content)).getText().toString());
        policy.findViewById(R.id.policy_return).performClick();
        assertTrue(policy.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(policy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreementLinksOpenThePrivacyPolicyAndTheUserAgreement() {
        ActivityController<MainActivity> c = start(true);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        // The first marker leads to index 0 and the privacy texts, the second to index 1 and the
        // agreement texts; the same dialog is used for both clicks.
        opensPolicy(agreement, c.get(), "《隐私政策》", 0, R.string.policy_privacy_title, R.string.policy_privacy_text);
        opensPolicy(agreement, c.get(), "《用户协议》", 1, R.string.policy_agreement_title, R.string.policy_agreement_text);
        close(c);
    }

    @Test
    public void disagreeClosesAgreeIsKeptAndAsksThePermissions() {
        ActivityController<MainActivity> first = start(true);
        Dialog agreement = ShadowDialog.getLatestDialog();
        // Declining dismisses the dialog, finishes the activity and asks for no permissions.
        agreement.findViewById(R.id.tv_dialog_no).performClick();
        assertFalse(agreement.isShowing());
        assertTrue(first.get().isFinishing());
        // The first-run flag stays true, so the agreement shows again on the next start.
        assertTrue(MainActivity.readFirst(app));
        assertNull(shadowOf(first.get()).getLastRequestedPermission());
        close(first);

        ActivityController<MainActivity> second = start(true);
        agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        // Agreeing dismisses the dialog, keeps the activity and requests at least storage and
        // camera permission.
        agreement.findViewById(R.id.tv_dialog_ok).performClick();
        assertFalse(agreement.isShowing());
        assertFalse(second.get().isFinishing());
        ShadowActivity.PermissionsRequest asked = shadowOf(second.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
        close(second);

        ActivityController<MainActivity> third = start(true);
        // The latest dialog is still the one from the second start, so a third start shows no new
        // agreement.
        assertEquals(agreement, ShadowDialog.getLatestDialog());
        close(third);
    }

    @Test
    public void wifiZoomStaysWithinItsStepsIsKeptAndChildModeJumps() {
        MainActivity.writeFirst(app, false);
        ActivityController<MainActivity> c = start(false);
        MainActivity main = c.get();
        connected();
        TextView zoom = main.findViewById(R.id.mian_zomm_text);
        MySurfaceView1 view = main.findViewById(R.id.wifi_view);
        View enlarge = main.findViewById(R.id.iv_mian_enlarge);
        View narrow = main.findViewById(R.id.iv_mian_narrow);
        // One enlarge from the starting level gives X2.0 and a live-view scale of 2.0.
        enlarge.performClick();
        assertEquals("X2.0", zoom.getText().toString());
        assertEquals(2.0f, view.getmScale(), 0.001f);
        for (int i = 0; i < 4; i++) {
            enlarge.performClick();
        }
        assertEquals("X3.5", zoom.getText().toString());
        // Four more enlarges end at X3.5, kept in preferences as step 6.
        assertEquals(6, Preferences.getWifiScale(app));
        for (int i = 0; i < 8; i++) {
            narrow.performClick();
        }
        // Going down from step 6 needs six narrows; the other two change nothing, so the level
        // stops at X1.0, step 0.
        assertEquals("X1.0", zoom.getText().toString());
        assertEquals(0, Preferences.getWifiScale(app));
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // Three seconds of looper time after the last change hide the zoom label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, zoom.getVisibility());
        close(c);

        c = start(false);
        main = c.get();
        connected();
        zoom = main.findViewById(R.id.mian_zomm_text);
        view = main.findViewById(R.id.wifi_view);
        main.findViewById(R.id.iv_mian_enlarge).performClick();
        // The new activity starts from the stored step 0, so one enlarge gives X1.4, not X2.0.
        assertEquals("X1.4", zoom.getText().toString());

        ImageView lock = main.findViewById(R.id.iv_lock);
        // Child mode sets a scale of 3.0 and its icon; tapping again returns to adult mode at 1.0.
        lock.performClick();
        assertEquals("Child Mode", zoom.getText().toString());
        assertEquals(R.drawable.iv_child, icon(lock));
        assertEquals(3.0f, view.getmScale(), 0.001f);
        lock.performClick();
        assertEquals("Adult Mode", zoom.getText().toString());
        assertEquals(R.drawable.iv_adult, icon(lock));
        assertEquals(1.0f, view.getmScale(), 0.001f);

        // Two fingers moved to twice their distance zoom the live view in twice as far.
        pinch(view, 100, 200);
        // The fingers' distance went from 100 to 200 px, so the scale of 1.0 doubles to 2.0.
        assertEquals(2.0f, view.getmScale(), 0.001f);
        close(c);
    }

    private static void pinch(View view, float from, float to) {
        // First finger down at (300, 200); the second goes down, both move apart, the second
        // lifts, then the first.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        // The pointer index 1 is packed into the action bits, marking the second finger as the one
        // going down.
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, to));
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 200, 0));
    }

    /** Two fingers on a line, this far apart. */
    private static MotionEvent fingers(long t, int action, float apart) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // The first finger stays at x=300 and the second sits apart px to its right, both at
            // y=200.
            at[i].x = 300 + i * apart;
            at[i].y = 200;
        }
        // Two pointers with no meta or button state, precision 1 in x and y, and device, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(t, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void roundViewTurnsOffAndOn() {
        MainActivity.writeFirst(app, false);
        ActivityController<MainActivity> c = start(false);
        MainActivity main = c.get();
        ImageView round = main.findViewById(R.id.iv_Main_SetCircular);
        View view = main.findViewById(R.id.wifi_view);
        assertEquals(R.drawable.iv_main_circular, icon(round));
        // Turning round view off flips the static Apps.mSetCircular, switches the icon and stops
        // the live view clipping to its outline; a second tap undoes all three.
        round.performClick();
        assertFalse(Apps.mSetCircular);
        assertEquals(R.drawable.iv_main_circular1, icon(round));
        assertFalse(view.getClipToOutline());
        round.performClick();
        assertTrue(Apps.mSetCircular);
        assertEquals(R.drawable.iv_main_circular, icon(round));
        assertTrue(view.getClipToOutline());
        close(c);
    }

    @Test
    public void muteSilencesClickAndShutterSoundsUntilTurnedBackOn() {
        // The create listener may add while the test thread reads or clears the list, which this
        // list type allows.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source reports a 50 ms duration with no preparation delay, so Robolectric's
        // MediaPlayer can play any of them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity.writeFirst(app, false);
        ActivityController<MainActivity> c = start(false);
        MainActivity main = c.get();
        connected();
        ImageView mute = main.findViewById(R.id.iv_mian_mute);
        assertEquals(R.drawable.iv_nomute, icon(mute));

        // Starting from the sound-on icon, the first tap stores false and shows the muted icon.
        mute.performClick();
        assertFalse(SwitchConfig.readMute(app));
        assertEquals(R.drawable.iv_mute, icon(mute));
        Host.run(300);
        // The 300 ms before clearing let any player from the tap itself be created first, so only
        // sounds from the photo are counted.
        players.clear();
        snap(main);
        Host.run(300);
        // No players were created for the photo while muted.
        assertEquals(new ArrayList<Integer>(), sounds(players));

        mute.performClick();
        assertTrue(SwitchConfig.readMute(app));
        assertEquals(R.drawable.iv_nomute, icon(mute));
        Host.run(300);
        players.clear();
        snap(main);
        // With sound on again, one photo creates two players, one for the click and one for the
        // shutter.
        Host.waitFor("the click and shutter sounds", () -> players.size() == 2);
        List<Integer> played = sounds(players);
        assertTrue(played.toString(), played.contains(R.raw.click) && played.contains(R.raw.shutter));
        close(c);
    }

    /** Taps the shutter and waits until the stream thread has taken the photo (it does so between two frames). */
    private static void snap(MainActivity main) {
        // The HostDisplay shadow of the live view, to count frames posted to its surface.
        HostDisplay display = Shadow.extract(main.findViewById(R.id.wifi_view));
        int shown = display.frames();
        main.findViewById(R.id.iv_Main_TakePhoto).performClick();
        // Two frames past the count at the tap means a whole frame interval has passed since the
        // tap, and the photo is taken in such an interval.
        Host.waitFor("the photo", () -> display.frames() >= shown + 2);
    }

    private static List<Integer> sounds(List<ShadowMediaPlayer> players) {
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            ids.add(p.getSourceResId());
        }
        return ids;
    }

    @Test
    public void settingsButtonOpensWiFiSettingsWhenNotOnUsb() {
        MainActivity.writeFirst(app, false);
        ActivityController<MainActivity> c = start(false);
        MainActivity main = c.get();
        // The stream type is still 0 from host and no connection is awaited, so the button opens
        // Wi-Fi settings.
        main.findViewById(R.id.iv_Main_Setting).performClick();
        // 400 ms of looper time lets the delayed start of the settings screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(main.isFinishing());
        assertEquals(WiFiSetActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        close(c);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesButNotAfterALongerPause() {
        MainActivity.writeFirst(app, false);
        ActivityController<MainActivity> c = start(false);
        MainActivity main = c.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows the press-again toast.
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        assertEquals(app.getString(R.string.txt_select_onemorepress), ShadowToast.getTextOfLatestToast());
        // 2.1 s of real time and main-looper time is past the two-second window, so the next back
        // only shows the toast again.
        Host.run(2100);
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        // A second back right after the previous one finishes the activity.
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
        close(c);
    }
}
