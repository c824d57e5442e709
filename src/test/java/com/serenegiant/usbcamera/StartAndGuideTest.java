/*
 * Checks the start screen and the quick guide under Robolectric. The package's launch intent opens
 * SelectActivity, and a completed touch there moves on to MainActivity. The guide fills its titles
 * in the background and keeps its page index between the first and last page. Each test reads the
 * next started activity from the shadow to see where a screen leads.
 */
package com.serenegiant.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.opcom.carev2.Host;
import com.opcom.carev2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and the quick guide. */
@RunWith(RobolectricTestRunner.class)
public class StartAndGuideTest {

    @Test
    public void launcherShowsSplashAndTapOpensMain() {
        // Builds the start screen with the intent the package manager gives for launching the
        // package, as a launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.opcom.carev2");
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, launch).setup().get();
        long now = SystemClock.uptimeMillis();
        // A down alone starts nothing; the screen moves on at the matching up and then finishes
        // itself.
        select.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(null, shadowOf(select).getNextStartedActivity());
        select.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(MainActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertTrue(select.isFinishing());
    }

    @Test
    public void guidePagesThroughTheAssetTitlesAndStopsAtBothEnds() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        TextView title = guide.findViewById(R.id.Guide_Title);
        TextView index = guide.findViewById(R.id.Guide_PageIndex);
        // Titles fill in after setup, so the test waits for non-empty text before reading page 1
        // of 8.
        Host.waitFor("the guide's titles", () -> title.getText().length() > 0);
        assertEquals("Charge the camera", title.getText().toString());
        assertEquals("1/8", index.getText().toString());

        // Prev on page 1 stays at 1/8; nine Next clicks go past the eighth page yet the index
        // stays 8/8, so paging stops at both ends.
        guide.findViewById(R.id.Guide_PrevPage).performClick();
        assertEquals("1/8", index.getText().toString());
        for (int i = 0; i < 9; i++) {
            guide.findViewById(R.id.Guide_NextPage).performClick();
        }
        assertEquals("Settings and users", title.getText().toString());
        assertEquals("8/8", index.getText().toString());
        // One Prev from the last page shows the seventh title.
        guide.findViewById(R.id.Guide_PrevPage).performClick();
        assertEquals("Gallery", title.getText().toString());

        // Return finishes the guide and leads to the menu.
        guide.findViewById(R.id.Guide_Return).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(MenuActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
