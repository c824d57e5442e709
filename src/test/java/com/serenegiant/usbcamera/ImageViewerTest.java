/*
 * Opens IamgeActivity the same way the app does: open taps the file's cell in a PlayActivity,
 * takes the intent that tap starts and builds the viewer from it, so the extras are the gallery's
 * own. Photos are real JPEGs of a chosen width and colour, so the shown image is identified by its
 * decoded width once the subsampling view reports it, which the tests wait for in real time. One
 * AnalysisServer started for the whole class is published under the analysis.url system property;
 * the analysis test switches its refusal and result-keeping modes to reach each outcome dialog,
 * and ends by stopping it.
 */
package com.serenegiant.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.norretro.ralvator.stub.AnalysisServer;
import com.norretro.ralvator.views.SwitchConfig;
import com.opcom.carev2.Host;
import com.opcom.carev2.R;

import org.junit.AfterClass;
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
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The image viewer (IamgeActivity), opened from the gallery as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    /** Each IamgeActivity reads analysis.url when it is made. */
    private static final AnalysisServer SERVER;

    static {
        try {
            // Started with port 0; a failure is rethrown as ExceptionInInitializerError because a
            // static block cannot throw a checked exception.
            SERVER = AnalysisServer.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set once here, before any test makes a viewer; the analysis test points it elsewhere
        // only briefly and puts it back.
        System.setProperty("analysis.url", SERVER.getBaseUrl());
    }

    private Context app;

    @Before
    public void quiet() {
        app = RuntimeEnvironment.getApplication();
        SwitchConfig.writeMute(false, app);

        // Clearing FileProvider's cached roots lets the share test's content URI resolve to this
        // test's storage folder.
        Host.forgetFileProviderRoots();
    }

    @AfterClass
    public static void stopServer() {
        // Runs after all tests in the class.
        SERVER.stop();
    }

    private static File photo(String name, int width, int colour, int minutesOld) throws Exception {
        // A solid bitmap 30 px high whose width tells photos apart, e.g. 40, 60 and 80 px in the
        // swipe test.
        Bitmap b = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        // media creates the folder and the file; the JPEG bytes then replace its placeholder
        // content.
        File f = GalleryTest.media("User", name, minutesOld);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        // Writing the JPEG updates the modification time, so the age has to be set again after it.
        f.setLastModified(System.currentTimeMillis() - minutesOld * 60000L);
        return f;
    }

    /** Taps the file in the gallery and starts the viewer with the intent the gallery sends. */
    private static ActivityController<IamgeActivity> open(File tapped) {
        // A gallery is built only to produce the intent its tap would send.
        ActivityController<PlayActivity> g = Robolectric.buildActivity(PlayActivity.class).setup();
        for (View item : GalleryTest.items(g.get())) {
            // Names are unique within one folder, so at most one cell matches and is clicked.
            if (((TextView) item.findViewById(R.id.file_name)).getText().toString().equals(tapped.getName())) {
                item.performClick();
            }
        }
        Intent intent = shadowOf(g.get()).getNextStartedActivity();
        // The gallery is torn down before the viewer is built, so only one of them is alive at a
        // time.
        g.pause().stop().destroy();
        return Robolectric.buildActivity(IamgeActivity.class, intent).setup();
    }

    private static void swipe(View v, float fromX, float toX) {
        // Down, move and up at y=100, 0, 50 and 100 ms apart; the sign of toX minus fromX gives
        // the swipe's direction.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static void assertShows(IamgeActivity viewer, File f) {
        // The date comes from the file's modification time in the default time zone; the label is
        // the name, three spaces, then that date.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified()));
        assertEquals(f.getName() + "   " + date, ((TextView) viewer.findViewById(R.id.Image_name)).getText().toString());
        SubsamplingScaleImageView image = viewer.findViewById(R.id.Image_ContentRecipient);
        // The width is decoded from the file itself, so the check fits any photo; waitFor is
        // needed because the image view loads the picture off the main thread.
        int width = BitmapFactory.decodeFile(f.getPath()).getWidth();
        Host.waitFor("the image view to get " + f.getName(), () -> image.getSWidth() == width);
    }

    @Test
    public void showsThePhotoAndSwipesThroughThePhotosStoppingAtTheEnds() throws Exception {
        // Ages 10, 20, 30 and 40 minutes put the files in gallery order first.jpg, clip.mp4,
        // middle.jpg, last.jpg, and the viewer steps through that order without the video.
        File first = photo("first.jpg", 40, Color.RED, 10);
        GalleryTest.media("User", "clip.mp4", 20);
        File middle = photo("middle.jpg", 60, Color.GREEN, 30);
        File last = photo("last.jpg", 80, Color.BLUE, 40);
        ActivityController<IamgeActivity> c = open(middle);
        IamgeActivity viewer = c.get();
        View image = viewer.findViewById(R.id.Image_ContentRecipient);
        assertShows(viewer, middle);

        swipe(image, 300, 290); // 10 px: a tap, no page change
        assertShows(viewer, middle);
        swipe(image, 300, 100); // finger to the left: next photo (the video is skipped)
        assertShows(viewer, last);
        // At the last photo a further left swipe stays put.
        swipe(image, 300, 100);
        assertShows(viewer, last);
        swipe(image, 100, 300); // finger to the right: previous
        // Two right swipes go from last.jpg through middle.jpg to first.jpg.
        swipe(image, 100, 300);
        assertShows(viewer, first);
        swipe(image, 100, 300);
        // At the first photo a further right swipe stays put.
        assertShows(viewer, first);
        c.pause().stop().destroy();
    }

    @Test
    public void sharesThroughTheFileProviderAndDeletesAfterConfirming() throws Exception {
        File keep = photo("keep.jpg", 40, Color.RED, 5);
        File gone = photo("gone.jpg", 60, Color.GREEN, 10);
        ActivityController<IamgeActivity> c = open(gone);
        IamgeActivity viewer = c.get();

        // Sharing one photo still uses the multiple-send action, wrapped in a chooser, with one
        // stream and read permission granted.
        viewer.findViewById(R.id.PlayBack_Share).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        Uri uri = streams.get(0);
        // The stream is a content URI under the app's FileProvider authority, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.opcom.carev2.FileProvider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver yields the same bytes as the file, so the
            // provider maps the URI back to it.
            assertArrayEquals(Files.readAllBytes(gone.toPath()), in.readAllBytes());
        }

        cancelThenDelete(viewer, gone);
        assertTrue(keep.exists());
        // After deleting, the viewer finishes and starts the gallery again.
        assertTrue(viewer.isFinishing());
        Intent back = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), back.getComponent().getClassName());
        c.pause().stop().destroy();

        // The gallery built from that intent lists only keep.jpg.
        ActivityController<PlayActivity> g = Robolectric.buildActivity(PlayActivity.class, back).setup();
        assertEquals(1, GalleryTest.items(g.get()).size());
        g.pause().stop().destroy();
    }

    /** The viewers' delete panel: Cancel closes it and keeps the shown file, Delete removes it. */
    static void cancelThenDelete(Activity viewer, File shown) {
        // The delete panel is a view in the viewer's own layout, shown and hidden by visibility
        // rather than as a dialog.
        View panel = viewer.findViewById(R.id.PlayBack_DelDialog);
        viewer.findViewById(R.id.PlayBack_Delete).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        viewer.findViewById(R.id.PlayBack_CancelBtn).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(shown.exists());
        assertFalse(viewer.isFinishing());

        viewer.findViewById(R.id.PlayBack_Delete).performClick();
        // The file is checked straight after the click, so deleting happens within the click
        // itself.
        viewer.findViewById(R.id.PlayBack_DeleteBtn).performClick();
        assertFalse(shown.exists());
    }

    private static List<File> filesUnder(File dir) {
        List<File> out = new ArrayList<>();
        // listFiles returns null when the path is not a readable folder; that case is treated as
        // empty.
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                out.addAll(filesUnder(f));
            } else {
                out.add(f);
            }
        }
        return out;
    }

    private static void analyse(IamgeActivity viewer, int expectedMessage) {
        // Clicks the analysis button, sees the progress layout shown at once, waits up to 10 s for
        // a showing dialog with the expected message, then checks progress is hidden.
        View progress = viewer.findViewById(R.id.layout_progessbar);
        viewer.findViewById(R.id.PlayBack_Ai).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        String message = viewer.getString(expectedMessage);
        Host.waitFor("the dialog: " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        });
        assertEquals(View.GONE, progress.getVisibility());
        // Dismissing it means a later call cannot be satisfied by this dialog, since the wait
        // requires isShowing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void analysisSavesTheServicesGreyResultAndReportsRefusalAndOutage() throws Exception {
        // A strong red source, so a grey result can only come from the service and not from a copy
        // of the shot.
        File shot = photo("shot.jpg", 48, Color.rgb(220, 40, 40), 5);
        // The user's folder above Photo, so a result saved anywhere under it is found.
        File userDir = shot.getParentFile().getParentFile();
        ActivityController<IamgeActivity> c = open(shot);
        IamgeActivity viewer = c.get();

        analyse(viewer, R.string.str_tips_success);
        List<File> added = filesUnder(userDir);
        // With the shot removed, the list holds only files added by the analysis; exactly one is
        // expected.
        added.remove(shot);
        assertEquals(1, added.size());
        // Seventeen digits followed by .jpg.
        assertTrue(added.get(0).getName().matches("\\d{17}\\.jpg"));
        Bitmap result = BitmapFactory.decodeFile(added.get(0).getPath());
        assertNotNull(result);
        assertEquals(48, result.getWidth());
        // The centre pixel of the 48 by 30 result.
        int p = result.getPixel(24, 15);
        // Grey means red, green and blue differ by less than 6; red between 40 and 160 also
        // excludes the source's red of 220.
        assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - Color.green(p)) < 6
                && Math.abs(Color.green(p) - Color.blue(p)) < 6 && Color.red(p) > 40 && Color.red(p) < 160);

        SERVER.setRefusingTokens(true);
        // Refused tokens give the second failure message; the switch is turned back off right
        // after.
        analyse(viewer, R.string.str_tips_failed2);
        SERVER.setRefusingTokens(false);
        SERVER.setKeepingResults(false); // the result is gone before it is fetched
        analyse(viewer, R.string.str_tips_failed);
        SERVER.setKeepingResults(true);

        // An address where no such service answers: its reply to the login is no JSON.
        System.setProperty("analysis.url", SERVER.getBaseUrl() + "/elsewhere");
        // The property is changed only around open because the viewer reads it when made; it is
        // restored at once so later viewers use the working address.
        ActivityController<IamgeActivity> wrong = open(shot);
        System.setProperty("analysis.url", SERVER.getBaseUrl());
        analyse(wrong.get(), R.string.str_tips_failed);
        wrong.pause().stop().destroy();
        // With the server stopped, the first viewer's next analysis also fails.
        SERVER.stop();
        analyse(viewer, R.string.str_tips_failed);
        assertEquals(2, filesUnder(userDir).size()); // nothing more was saved
        c.pause().stop().destroy();
    }
}
