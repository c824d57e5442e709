/*
 * Exercises the video viewer under Robolectric, reaching it the way a user does: a gallery screen
 * is built over three media files, its first thumbnail is tapped, and the intent from that tap
 * builds the viewer. Setup gives ShadowMediaPlayer the media info for each source, so players for
 * the two videos report 5000 ms. The prepare helper then acts as the VideoView's player, wiring
 * the completion listener and firing the prepared callback so the activity's handlers run. The
 * touch and idle helpers turn taps, swipes and main-looper time into the viewer's reactions.
 */
package com.serenegiant.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.opcom.carev2.Host;
import com.opcom.carev2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The video viewer, opened from the gallery as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {
    /**
     * The photo sits between the two videos so the swipe test can show that it is skipped; newer
     * comes first in the grid, since tapping child 0 opens it.
     */
    private File older, newer, photo;
    /**
     * Kept so close can take the viewer through pause, stop and destroy in lifecycle order.
     */
    private ActivityController<VideoActivity> controller;
    private VideoActivity video;

    @Before
    public void openNewestVideoFromGallery() throws Exception {
        Host.forgetFileProviderRoots();
        older = GalleryTest.media("User", "older.mp4", 3);
        photo = GalleryTest.media("User", "between.jpg", 2);
        newer = GalleryTest.media("User", "newer.mp4", 1);
        // The host's part: what the phone's media framework knows of each file (5 s long), and a
        // player without a source answers getDuration with 0 as a phone's does, where Robolectric's fails.
        DataSource none = DataSource.toDataSource("");
        // A player left on the empty source reports a duration of 0 from this entry instead of
        // failing.
        ShadowMediaPlayer.addMediaInfo(none, new ShadowMediaPlayer.MediaInfo(0, 0));
        // Every MediaPlayer gets the empty source as it is created, so calls made before
        // setDataSource still find media info.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(none));
        for (File f : new File[] {older, newer}) {
            // Only the videos get a 5000 ms entry; prepare sets a player's source to one of these
            // paths.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // setup runs create, start and resume, so the grid is attached before it is searched.
        PlayActivity gallery = Robolectric.buildActivity(PlayActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.PlayBack_FileRecycleView);
        // Runs the main-looper tasks that are due now, which fills the grid before getChildAt(0)
        // reads it.
        idle(0);
        grid.getChildAt(0).findViewById(R.id.PlayBack_Thumbnail).performClick();
        // Pops the intent the shadow recorded for the tap, so the viewer receives exactly what the
        // gallery sent.
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(VideoActivity.class, open).setup();
        video = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void playsPausesResumesSeeksAndReplays() {
        VideoView view = video.findViewById(R.id.Video_ContentRecipient);
        assertEquals(newer.getPath(), shadowOf(view).getVideoURIString());
        assertTrue(text(R.id.Video_name).startsWith("newer.mp4"));
        // The activity starts playback from the prepared callback, so the player is already
        // playing when prepare returns.
        MediaPlayer mp = prepare(view);
        assertTrue(mp.isPlaying());
        // After 1400 ms the updates at 500 and 1000 ms have run, so the elapsed label reads 00:01
        // and the progress lies between 900 and 1400.
        idle(1400);  // the labels and the bar follow every 500 ms
        // time shows the 5000 ms duration; time1 shows the elapsed time.
        assertEquals("00:05", text(R.id.time));
        assertEquals("00:01", text(R.id.time1));
        SeekBar bar = video.findViewById(R.id.sb_progress_seekbar);
        assertEquals(5000, bar.getMax());
        assertTrue(bar.getProgress() > 900 && bar.getProgress() <= 1400);

        touch(view, 100, 100);  // a tap pauses
        View pause = video.findViewById(R.id.Video_ContentPause);
        assertFalse(mp.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());
        // The position is read while paused; 1000 ms later it must not have moved.
        int at = mp.getCurrentPosition();
        idle(1000);
        assertEquals(at, mp.getCurrentPosition());
        pause.performClick();  // resumes where it stopped
        assertTrue(mp.isPlaying());
        assertEquals(View.GONE, pause.getVisibility());

        // A tap at 4/5 of the width lands a little under 4000 of 5000 once padding is taken off,
        // hence the looser check against 3000.
        touch(bar, bar.getWidth() * 4 / 5, bar.getWidth() * 4 / 5);  // drag to 80 %
        idle(0);
        assertTrue(bar.getProgress() > 3000);
        // Bar and player agree to within 100 ms, which shows that the seek reached the player.
        assertTrue(Math.abs(bar.getProgress() - mp.getCurrentPosition()) < 100);
        // From about 4000 ms, 2000 ms passes the 5000 ms end, so the completion listener set in
        // prepare runs.
        idle(2000);  // to the end
        View replay = video.findViewById(R.id.Video_ContentPlay);
        assertFalse(mp.isPlaying());
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        assertTrue(mp.isPlaying());
        assertEquals(0, mp.getCurrentPosition());
        assertEquals(View.GONE, replay.getVisibility());
    }

    @Test
    public void swipesBetweenVideosSharesAndDeletesAfterConfirming() {
        VideoView view = video.findViewById(R.id.Video_ContentRecipient);
        MediaPlayer mp = prepare(view);
        // The finger moves from x 300 to x 50, a 250 px swipe to the left.
        touch(view, 300, 50);  // swipe left while playing: stays
        assertEquals(newer.getPath(), shadowOf(view).getVideoURIString());
        // A tap pauses playback first, because swipes are ignored while playing.
        touch(view, 100, 100);
        touch(view, 100, 300);  // swipe right at the first video: stays
        assertEquals(newer.getPath(), shadowOf(view).getVideoURIString());
        // Paused, a left swipe moves to older, passing over the photo.
        touch(view, 300, 50);  // swipe left, paused: the next video (the photo is skipped)
        assertEquals(older.getPath(), shadowOf(view).getVideoURIString());
        assertTrue(text(R.id.Video_name).startsWith("older.mp4"));
        touch(view, 300, 50);  // last one: stays
        assertEquals(older.getPath(), shadowOf(view).getVideoURIString());
        // The new source needs its own player; the earlier one stays bound to newer.
        mp = prepare(view);
        assertTrue(mp.isPlaying());

        // Sharing pauses playback before it starts the send intent.
        video.findViewById(R.id.PlayBack_Share).performClick();
        assertFalse(mp.isPlaying());
        Intent share = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.opcom.carev2.FileProvider", stream.getAuthority());
        assertEquals("older.mp4", stream.getLastPathSegment());

        ImageViewerTest.cancelThenDelete(video, older);
        // Only the shown file is gone; the viewer then finishes and reopens the gallery.
        assertTrue(newer.exists() && photo.exists());
        assertTrue(video.isFinishing());
        assertEquals(PlayActivity.class.getName(),
                shadowOf(video).getNextStartedActivity().getComponent().getClassName());
    }

    /** The host's part: the player the VideoView prepares for its source, wired as VideoView does. */
    private static MediaPlayer prepare(VideoView view) {
        // The shadow holds the URI and the listeners that the activity set on the view.
        ShadowVideoView shadow = shadowOf(view);
        MediaPlayer mp = new MediaPlayer();
        try {
            // Uses the view's own path, so the 5000 ms media info registered in setup applies.
            mp.setDataSource(shadow.getVideoURIString());
            mp.prepare();
        } catch (IOException e) {
            // Turns the checked exception into a test failure, so callers need not declare it.
            throw new AssertionError(e);
        }
        // Reaching the end then calls the activity's completion handler, as a real VideoView's
        // player would.
        mp.setOnCompletionListener(shadow.getOnCompletionListener());
        // The prepared callback is called directly with this player, and the activity reads
        // duration and playback state from it.
        shadow.getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /** A finger down at x1, moved to x2 and lifted; a tap (x1 == x2) doesn't move. */
    private static void touch(View v, float x1, float x2) {
        // All events share one timestamp, so the view treats the gesture as instantaneous.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 10, 0));
        // The move is sent only when x changes, so a tap stays a plain down and up.
        if (x1 != x2) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x2, 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, 10, 0));
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due by then; 0
        // runs only tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) video.findViewById(id)).getText().toString();
    }
}
