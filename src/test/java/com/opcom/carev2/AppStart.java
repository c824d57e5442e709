/*
 * Drives one launch under Robolectric and reports what appears. Its state is process-wide: the
 * system property with the server's address, the host's free space, and the dialog Robolectric
 * showed last. The property and the free space are set before the launcher activity is built. The
 * dialog is read only after the main activity exists.
 */
package com.opcom.carev2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norretro.ralvator.stub.AnalysisServer;
import com.norretro.ralvator.views.MySurfaceView1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, run in Robolectric (the phone): `mvn -q test -Dtest=AppStart`.
 * It does only the host's part: free space for StatFs and the analysis service stand-in on
 * loopback; then it launches the launcher activity, taps through to MainActivity, agrees to the
 * first-run dialog, lets the Wi-Fi camera stand-in's frames arrive, prints the texts on screen and
 * saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDisplay.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AnalysisServer server = AnalysisServer.start(0);
        System.setProperty("analysis.url", server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // 1L << 31 is 2147483648 bytes, 2 GiB, set before any screen is built.
        Host.freeSpace(1L << 31);

        // The launcher class comes from the package's own launch intent, so the test names no
        // screen class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Shown: " + splash.getClass().getSimpleName());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap at (50, 50).
        splash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        splash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 50, 0));
        // This is the intent the splash started; the test builds that activity itself from it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // windowFocusChanged(true) gives the new activity's window focus, as a screen in front
        // would have.
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().windowFocusChanged(true).get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        // A dialog is accepted only if it is showing; with none, the test goes on with the screen
        // as it is.
        if (agreement != null && agreement.isShowing()) {
            printTexts("Dialog", agreement.getWindow().getDecorView());
            agreement.findViewById(R.id.tv_dialog_ok).performClick();
        }
        Host.run(2000);
        System.out.println("Shown: " + main.getClass().getSimpleName());
        View root = main.getWindow().getDecorView();
        printTexts("Screen", root);

        // Width and height are raised to at least 1, because createBitmap rejects a zero size,
        // which a root not yet laid out has.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        MySurfaceView1 live = main.findViewById(R.id.wifi_view);
        // The live view's picture comes from its HostDisplay shadow and is painted over the shot
        // at the view's position in the window.
        HostDisplay display = Shadow.extract(live);
        Bitmap picture = display.picture();
        if (picture != null) {
            int[] at = new int[2];
            live.getLocationInWindow(at);
            canvas.drawBitmap(picture, at[0], at[1], null);
        }
        // Prints "-" when there is no picture; otherwise it prints the centre pixel as ARGB hex,
        // such as ff0000ff for opaque blue.
        System.out.println("Live picture: " + display.frames() + " frames shown, centre colour #"
                + (picture == null ? "-" : Integer.toHexString(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2))));
        File out = new File("target/start.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        server.stop();
    }

    /**
     * Walks the view tree depth first; a view that is not visible is skipped with all its
     * children, and empty texts are not printed.
     */
    private static void printTexts(String where, View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(where + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(where, ((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
