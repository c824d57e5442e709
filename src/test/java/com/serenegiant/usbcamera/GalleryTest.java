/*
 * Drives PlayActivity, the gallery, over files written straight into a user's Photo folder, then
 * reads the RecyclerView's laid-out children to check their order, check marks and the intent a
 * tap sends. Files are always written before the activity is built, so they are already on disk
 * when it is set up. photoFolder, media and items are package-visible so ImageViewerTest can build
 * its fixtures the same way and find a file's grid cell. Each activity is ended with pause, stop
 * and destroy.
 */
package com.serenegiant.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretro.ralvator.util.UserAccountManager;
import com.norretro.ralvator.views.SwitchConfig;
import com.opcom.carev2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The gallery (PlayActivity) over the current user's Photo folder. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Set again before each test by quiet.
     */
    private Context app;

    /**
     * Stores the mute switch as false before each test, so every test starts from the same stored
     * setting.
     */
    @Before
    public void quiet() {
        app = RuntimeEnvironment.getApplication();
        SwitchConfig.writeMute(false, app);
    }

    /** The user's Photo folder, where the app keeps that user's photos and videos. */
    static File photoFolder(String user) {
        // For user "Ann" this is OPCOMCare/Ann/Photo under the app's external files folder;
        // getExternalFilesDir("") returns that folder itself.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "OPCOMCare/" + user + "/Photo");
    }

    /** Writes a file into the user's Photo folder with that age in minutes. */
    static File media(String user, String name, int minutesOld) throws Exception {
        File dir = photoFolder(user);
        // Creates any missing parent folders; if the folder already exists this returns false,
        // which is ignored.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            // The content is the file's own name, so every file is non-empty and files with
            // different names have different bytes.
            os.write(name.getBytes());
        }
        // minutesOld 30 gives a time 1,800,000 ms before now; the long literal keeps the product
        // in long, since 60000 times an int above 35791 would overflow int.
        f.setLastModified(System.currentTimeMillis() - minutesOld * 60000L);
        return f;
    }

    /** The grid's items (their PlayBack_Thumbnail frames), in screen order. */
    static List<View> items(PlayActivity gallery) {
        // Runs any work already posted to the main looper before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = gallery.findViewById(R.id.PlayBack_FileRecycleView);
        // An explicit measure and layout at 1000 by 1000 px makes the RecyclerView create views
        // for its visible items now, so getChildAt finds them; the few files these tests write all
        // fit.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(grid.getChildAt(i));
        }
        return out;
    }

    private static String name(View item) {
        return ((TextView) item.findViewById(R.id.file_name)).getText().toString();
    }

    /**
     * Counts items whose check icon matches both the visibility and the drawable resource; an item
     * matching only one of them is not counted.
     */
    private static int checks(PlayActivity gallery, int visibility, int drawable) {
        int n = 0;
        for (View item : items(gallery)) {
            ImageView check = item.findViewById(R.id.PlayBack_CheckStatus);
            if (check.getVisibility() == visibility && shadowOf(check.getDrawable()).getCreatedFromResId() == drawable) {
                n++;
            }
        }
        return n;
    }

    private static void click(PlayActivity gallery, int id) {
        // The idle afterwards lets anything the click posted to the main looper run before the
        // caller asserts.
        gallery.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsNewestFirstSelectsAllOrNoneAndDeletesTheCheckedAfterConfirming() throws Exception {
        // Ages 30, 20, 10 and 5 minutes make the expected order known: newest first means new.png,
        // clip.mp4, then old.jpg.
        File old = media("User", "old.jpg", 30);
        File video = media("User", "clip.mp4", 20);
        File newest = media("User", "new.png", 10);
        File other = media("User", "notes.txt", 5);
        ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class).setup();
        PlayActivity gallery = c.get();

        List<View> items = items(gallery);
        // Four files were written but only three are listed: the .txt file is left out of the
        // grid.
        assertEquals(3, items.size());
        assertEquals("new.png", name(items.get(0)));
        assertEquals("clip.mp4", name(items.get(1)));
        assertEquals("old.jpg", name(items.get(2)));
        // The video's item carries the play icon over its thumbnail.
        assertEquals(R.drawable.play, shadowOf(((ImageView) items.get(1).findViewById(R.id.PlayBack_Play))
                .getDrawable()).getCreatedFromResId());

        // Delete with nothing checked enters selection mode (select-all / none shown), then leaves it.
        click(gallery, R.id.PlayBack_Delete);
        // With nothing checked, Delete only enters selection mode: the select-all control appears
        // and all three checks show unchecked.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.PlayBack_Selected).getVisibility());
        assertEquals(3, checks(gallery, View.VISIBLE, R.drawable.unchecked));
        // A second Delete with nothing checked leaves selection mode, hiding the checks again.
        click(gallery, R.id.PlayBack_Delete);
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.PlayBack_DeSelect).getVisibility());
        assertEquals(3, checks(gallery, View.INVISIBLE, R.drawable.unchecked));

        click(gallery, R.id.PlayBack_Delete);
        // Select-all checks all three items; DeSelect below unchecks them all while staying in
        // selection mode.
        click(gallery, R.id.PlayBack_Selected);
        assertEquals(3, checks(gallery, View.VISIBLE, R.drawable.checked));
        click(gallery, R.id.PlayBack_DeSelect);
        assertEquals(3, checks(gallery, View.VISIBLE, R.drawable.unchecked));

        // In selection mode a tap checks the item instead of opening it.
        items(gallery).get(0).performClick();
        items(gallery).get(2).performClick();
        // The first and third items, new.png and old.jpg, are the two checked.
        assertEquals(2, checks(gallery, View.VISIBLE, R.drawable.checked));
        // No started activity shows the taps did not open a viewer.
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());

        // With items checked, Delete asks for confirmation instead of toggling selection mode.
        click(gallery, R.id.PlayBack_Delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Cancel"
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was deleted by that button.
        assertTrue(newest.exists() && old.exists());

        click(gallery, R.id.PlayBack_Delete);
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button carries the delete label and is the one that deletes.
        assertEquals(app.getString(R.string.delete), confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newest.exists() || old.exists());
        // Only the checked files were removed; the video and the unlisted .txt file stay.
        assertTrue(video.exists() && other.exists());
        items = items(gallery);
        assertEquals(1, items.size());
        // The grid has been refreshed to the one remaining listed file.
        assertEquals("clip.mp4", name(items.get(0)));
        c.pause().stop().destroy();
    }

    @Test
    public void showsOnlyTheCurrentUsersFilesAndATapOpensTheViewerForItsKind() throws Exception {
        // Written to the default User folder before the current user changes; it must not appear
        // in Ann's gallery.
        media("User", "someone_else.jpg", 1);
        UserAccountManager.setCurrentUser(app, "Ann");
        File photo = media("Ann", "photo.jpg", 10);
        File video = media("Ann", "video.mp4", 20);

        // A fresh gallery is built for each tap because a tap finishes the gallery, as checked
        // below.
        for (File tapped : new File[] {photo, video}) {
            ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class).setup();
            PlayActivity gallery = c.get();
            List<View> items = items(gallery);
            assertEquals(2, items.size());
            // Newest first: photo.jpg (10 minutes) is at index 0, video.mp4 (20 minutes) at index
            // 1.
            int at = tapped == photo ? 0 : 1;
            assertEquals(tapped.getName(), name(items.get(at)));
            items.get(at).performClick();
            Intent viewer = shadowOf(gallery).getNextStartedActivity();
            // The file's kind picks the viewer: a .jpg opens IamgeActivity, a .mp4 opens
            // VideoActivity.
            assertEquals((tapped == photo ? IamgeActivity.class : VideoActivity.class).getName(),
                    viewer.getComponent().getClassName());
            // The viewer gets the file's path as "url" and the item's grid index as "mPosition".
            assertEquals(tapped.getPath(), viewer.getStringExtra("url"));
            assertEquals(at, viewer.getIntExtra("mPosition", -1));
            assertTrue(gallery.isFinishing());
            c.pause().stop().destroy();
        }
    }
}
