/*
 * Drives the app's settings menu, user list, reset and about screens under Robolectric by clicking
 * their views and dialogs, then checks labels, stored preferences, user folders and the intents
 * each screen starts. Each test builds its activities afresh with Robolectric.buildActivity.
 * Shared state lives in SPreferences, UserAccountManager, the Apps statics and the OPCOMCare
 * folder, so a later screen in a test sees what an earlier one stored. The private helpers find
 * dialog buttons by their label text, read RecyclerView rows after running the main looper, and
 * tell a lit toggle by comparing its background with the yellow pressed drawable.
 */
package com.serenegiant.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.PathConfig;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.util.UserAccountManager;
import com.opcom.carev2.Host;
import com.opcom.carev2.R;
import com.ralvator.john.otoscope.BuildConfig;
import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.NativeLibs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The menu, users, reset and about screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Pairs index by index with TEXTS: the view at LABELS[i] must show string TEXTS[i] in the
     * chosen language, so both arrays must keep the same length and order.
     */
    private static final int[] LABELS = {R.id.MenuSetting_VideoHi, R.id.MenuSetting_VideoHi_s,
            R.id.MenuSetting_UserAdd, R.id.MenuSetting_ResetValue, R.id.MenuSetting_AboutValue,
            R.id.MenuSetting_QuickGuide, R.id.MenuSetting_WifiTitle, R.id.MenuSetting_VideoTitle,
            R.id.MenuSetting_UserTitle, R.id.MenuSetting_LangTitle, R.id.MenuSetting_DateTitle};
    private static final int[] TEXTS = {R.string.setting_hi_quality, R.string.setting_hi_speed,
            R.string.text_new, R.string.reset, R.string.about, R.string.quick_guide, R.string.wifi_pair,
            R.string.setting_video, R.string.text_user, R.string.language, R.string.clock};
    /**
     * Dialog item names in the order the test picks them; TAGS holds the locale tag at the same
     * index, so NAMES.get(i) goes with TAGS[i] when the expected strings are resolved.
     */
    private static final List<String> NAMES = Arrays.asList("English", "繁體中文", "简体中文", "Italiano",
            "Español", "Francais", "Русский язык", "Deutsch");
    private static final String[] TAGS = {"en", "zh-TW", "zh-CN", "it", "es", "fr", "ru", "de"};

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Folder under the app's external files directory that holds per-user folders; the user test
     * checks a folder inside it and the reset test checks it is gone.
     */
    private final File care = new File(app.getExternalFilesDir(""), "OPCOMCare");

    @Before
    public void host() {
        // Set before each test because these are statics that outlive one test's activities.
        NativeLibs.setReachable(true);
        PathConfig.sdcardItem = PathConfig.SdcardSelector.BUILT_IN;
    }

    @Test
    public void menuLanguageRelabelsEveryLabelAndIsKept() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("English", text(menu, R.id.MenuSetting_LangValue));
        for (int i = 0; i < NAMES.size(); i++) {
            // Each pick goes through the dialog and relabels the menu that is already open;
            // assertLabels then compares it with the resources for that language.
            pickLanguage(menu, NAMES.get(i));
            assertLabels(menu, i);
        }
        // After the last pick (Deutsch) the stored code is DE, and a fresh menu must start in
        // German, so the choice outlives the activity.
        assertEquals("DE", SPreferences.getLangName(app));
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertLabels(menu, NAMES.indexOf("Deutsch"));
        // Switching back to English stores US, not EN.
        pickLanguage(menu, "English");
        assertLabels(menu, 0);
        assertEquals("US", SPreferences.getLangName(app));
    }

    @Test
    public void menuOpensSettingsAndScreensAndSetsItsSwitches() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The date entry shows the current time in the form yyyy-MM-dd HH:mm.
        assertTrue(text(menu, R.id.MenuSetting_DateValue).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Preset the opposite values so each click is seen to flip the static rather than leave a
        // default in place.
        Apps.mSetCircular = true;
        Apps.mSetMSISnap = false;
        menu.findViewById(R.id.MenuSetting_Gyroscope_off).performClick();
        assertFalse(Apps.mSetCircular);
        assertTrue(lit(menu, R.id.MenuSetting_Gyroscope_off) && !lit(menu, R.id.MenuSetting_Gyroscope_on));
        menu.findViewById(R.id.MenuSetting_MSISnap_on).performClick();
        assertTrue(Apps.mSetMSISnap);
        assertTrue(lit(menu, R.id.MenuSetting_MSISnap_on) && !lit(menu, R.id.MenuSetting_MSISnap_off));
        // A fresh menu lights its toggles from the statics set above, and clicking the other
        // halves flips both statics back.
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertTrue(lit(again, R.id.MenuSetting_Gyroscope_off) && lit(again, R.id.MenuSetting_MSISnap_on));
        again.findViewById(R.id.MenuSetting_Gyroscope_on).performClick();
        again.findViewById(R.id.MenuSetting_MSISnap_off).performClick();
        assertTrue(Apps.mSetCircular && !Apps.mSetMSISnap);
        assertTrue(lit(again, R.id.MenuSetting_Gyroscope_on) && lit(again, R.id.MenuSetting_MSISnap_off));

        // Adding a user from the menu makes that user current and shows its name in the user
        // entry.
        menu.findViewById(R.id.MenuSetting_UserAdd).performClick();
        addUserDialog("Ann");
        assertEquals("Ann", text(menu, R.id.MenuSetting_UserValue));
        assertEquals("Ann", UserAccountManager.getCurrentUser(app));
        assertTrue(UserAccountManager.getAllUser(app).contains("Ann"));

        // Each entry opens its screen (or the phone's setting); the menu's own screens replace it.
        Object[][] opens = {{R.id.MenuSetting_WifiValue, Settings.ACTION_WIFI_SETTINGS},
                {R.id.MenuSetting_DateValue, Settings.ACTION_DATE_SETTINGS}, {R.id.MenuSetting_UserValue, UserActivity.class},
                {R.id.MenuSetting_ResetValue, ResetActivity.class}, {R.id.MenuSetting_AboutValue, AboutActivity.class},
                {R.id.MenuSetting_QuickGuide, GuideActivity.class}, {R.id.tv_policy, PolicyActivity.class},
                {R.id.MenuSetting_Return, MainActivity.class}};
        // System settings entries start an intent with an action and the app's own screens one
        // with a component, so the check compares whichever one is present; getNextStartedActivity
        // consumes the intent, so each pass sees only its own.
        for (Object[] open : opens) {
            menu.findViewById((Integer) open[0]).performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(open[1] instanceof Class ? ((Class<?>) open[1]).getName() : open[1],
                    started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
        }
        // Checked after Return, the last entry clicked.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void usersAddPickAndDeleteWithTheirFolder() throws Exception {
        UserActivity users = Robolectric.buildActivity(UserActivity.class).setup().get();
        RecyclerView list = users.findViewById(R.id.Users_Content);
        assertEquals(Arrays.asList("User"), rows(list));
        View delete = users.findViewById(R.id.Users_Delete);
        assertEquals(View.INVISIBLE, delete.getVisibility());  // the default user can't be deleted
        users.findViewById(R.id.Users_NewUser).performClick();
        addUserDialog("  ");  // an empty name adds nothing
        assertEquals(Arrays.asList("User"), rows(list));
        assertEquals("User", UserAccountManager.getCurrentUser(app));
        users.findViewById(R.id.Users_NewUser).performClick();
        addUserDialog("Ann");
        assertEquals(Arrays.asList("User", "Ann"), rows(list));
        assertEquals("Ann", UserAccountManager.getCurrentUser(app));

        // Photos in both users' folders let the delete show that only the deleted user's media
        // goes.
        File annPhoto = GalleryTest.media("Ann", "p.jpg", 0);
        File userPhoto = GalleryTest.media("User", "p.jpg", 0);
        // Row 0 is the default user and row 1 is Ann; picking a row stores the name, and Delete
        // shows only for Ann.
        list.getChildAt(0).performClick();
        assertEquals("User", SPreferences.getUserName(app));
        assertEquals(View.INVISIBLE, delete.getVisibility());
        list.getChildAt(1).performClick();
        assertEquals("Ann", SPreferences.getUserName(app));
        assertEquals(View.VISIBLE, delete.getVisibility());

        // Delete asks first; confirming removes Ann's row, falls back to User and removes Ann's
        // folder, while User's photo stays.
        delete.performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), R.string.delete);
        assertEquals(Arrays.asList("User"), rows(list));
        assertEquals("User", SPreferences.getUserName(app));
        assertFalse(annPhoto.exists() || new File(care, "Ann").exists());
        assertTrue(userPhoto.exists());

        users.findViewById(R.id.Users_OK).performClick();
        assertTrue(users.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetYesWipesAndRestartsAtSplashNoAndReturnGoBack() throws Exception {
        // Non-default state for the reset to undo: an extra user Ann made current, German, the
        // circular switch off, and photos for both users.
        UserAccountManager.IsAddUserExist(app, "Ann", true);
        UserAccountManager.setCurrentUser(app, "Ann");
        SPreferences.setLangName(app, "DE");
        Apps.mSetCircular = false;
        GalleryTest.media("Ann", "p.jpg", 0);
        GalleryTest.media("User", "p.jpg", 0);
        // NO and Return are pressed with tap, which sends real down and up touch events, and both
        // just go back to the menu.
        for (int id : new int[] {R.id.Reset_NO, R.id.Reset_Return}) {
            ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
            tap(reset.findViewById(id));
            assertTrue(reset.isFinishing());
            assertEquals(MenuActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        }
        // After the two declines nothing has been wiped.
        assertEquals("Ann", SPreferences.getUserName(app));
        assertTrue(new File(care, "Ann").exists());

        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
        tap(reset.findViewById(R.id.Reset_YES));
        // YES restarts asynchronously, so the test polls with peek, which leaves the intent in
        // place, before taking it with get.
        Host.waitFor("the restart", () -> shadowOf(reset).peekNextStartedActivity() != null);
        Intent restart = shadowOf(reset).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), restart.getComponent().getClassName());
        // Clearing the task leaves no older screens beneath the splash.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Reset removes the whole OPCOMCare folder and every user, and puts the name, language and
        // circular switch back to User, US and true.
        assertFalse(care.exists());
        assertTrue(UserAccountManager.getAllUser(app).isEmpty());
        assertEquals("User", SPreferences.getUserName(app));
        assertEquals("US", SPreferences.getLangName(app));
        assertTrue(Apps.mSetCircular);
    }

    @Test
    public void aboutShowsVersionsAndContactAndReturns() throws Exception {
        // The camera's firmware version arrives as the main screen asks for it on connecting.
        Apps.cmdSocket.setHandler(new Handler(Looper.getMainLooper()));
        // Sends that command through the shared socket with its handler on the main looper, so the
        // reply is stored in SPreferences.
        CmdSocket.CmdParams info = Apps.cmdSocket.new CmdParams();
        info.cmdType = 4119;
        Apps.cmdSocket.sendCommand(info);
        // The expected version is read straight from the native device info JSON, and the test
        // polls until the stored value matches it.
        String fw = new JSONObject(NativeLibs.nativeCmdGetDeviceInfo()).getString("version");
        Host.waitFor("the firmware version", () -> fw.equals(SPreferences.getFWVersion(app)));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The app version shows as v followed by BuildConfig.VERSION_NAME.
        assertEquals("v" + BuildConfig.VERSION_NAME, text(about, R.id.About_AppVersionValue));
        assertEquals(fw, text(about, R.id.About_FwVersionValue));
        // On this screen the view with id MenuSetting opens the contact dialog.
        about.findViewById(R.id.MenuSetting).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_set_tips), shadowOf(contact).getTitle().toString());
        assertTrue(shadowOf(contact).getMessage().toString().contains("support@"));
        // Confirming closes the dialog; Return is then pressed by touch and leads back to the
        // menu.
        press(contact, R.string.str_playback_confirm);
        assertFalse(contact.isShowing());
        tap(about.findViewById(R.id.About_UserGuideReturn));
        assertTrue(about.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the language dialog and clicks the item whose text equals name; if no item matches,
     * nothing is clicked and the closing check fails.
     */
    private void pickLanguage(MenuActivity menu, String name) {
        menu.findViewById(R.id.MenuSetting_LangValue).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (name.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        assertFalse(dialog.isShowing());
    }

    /** Every re-set label reads as the language at NAMES[index] has it. */
    private void assertLabels(Activity menu, int index) {
        // Copies the app's configuration with the locale for TAGS[index], so lang.getString gives
        // each label's text in that language apart from what the menu loaded; index 7 uses de and
        // German strings.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(TAGS[index]));
        Context lang = app.createConfigurationContext(config);
        assertEquals(NAMES.get(index), text(menu, R.id.MenuSetting_LangValue));
        for (int i = 0; i < LABELS.length; i++) {
            assertEquals(lang.getString(TEXTS[i]), text(menu, LABELS[i]));
        }
    }

    /** Types the name into the shown new-user dialog and confirms it. */
    static void addUserDialog(String name) {
        // Takes the latest dialog, so it must follow the click that shows the new-user dialog; the
        // dialog's custom view must be the EditText itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(dialog, R.string.confirm);
    }

    /** Presses the dialog's button that carries this label. */
    private static void press(AlertDialog dialog, int label) {
        // Matches by label text, not button position, trying positive then negative; the looper is
        // idled after the click so the dialog's work runs before the caller asserts, and the error
        // names the label when neither button has it.
        String text = dialog.getContext().getString(label);
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = dialog.getButton(which);
            if (b != null && text.equals(b.getText().toString())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static List<String> rows(RecyclerView list) {
        // Runs the main looper 100 ms ahead so pending adapter updates are laid out, then reads
        // each attached child's name in order; rows not laid out as children are not counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.UsersName)).getText().toString());
        }
        return names;
    }

    private static boolean lit(Activity a, int id) {
        // Constant states are shared by drawables loaded from the same resource, so equality means
        // the background came from icon_style_down_yellow.
        return a.findViewById(id).getBackground().getConstantState()
                == a.getDrawable(R.drawable.icon_style_down_yellow).getConstantState();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(View v) {
        // Sends a down and then an up at point (5, 5) with one timestamp, so the view's touch
        // handling runs, unlike with performClick.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
