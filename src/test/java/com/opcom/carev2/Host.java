package com.opcom.carev2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests: what a phone has and Robolectric leaves empty, and real-time waits
 * for the app's worker threads (the camera stand-ins pace themselves on real time).
 */
public final class Host {
    private Host() { }

    /** Gives the storage the app writes to this many free bytes. */
    public static void freeSpace(long bytes) {
        Application app = RuntimeEnvironment.getApplication();
        // Counts whole 4096-byte blocks: 1L << 31 bytes gives 524288 blocks. Byte counts must stay
        // below 2^42 so that blocks * 2 still fits in an int.
        int blocks = (int) (bytes / 4096);
        // The total is twice the free count, so the storage reads as half full. Both folders get
        // the same figures, so the app sees the same free space whichever one it checks.
        ShadowStatFs.registerStats(app.getExternalFilesDir(""), blocks * 2, blocks, blocks);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    /**
     * Robolectric gives each test new storage folders, but the support library's FileProvider
     * keeps the roots it read first in a static cache; a phone's folders never move.
     */
    public static void forgetFileProviderRoots() {
        try {
            // Reads the support library's private field by name. If the field is renamed, every
            // test that calls this fails through the AssertionError.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for about this many real milliseconds. */
    public static void run(long millis) {
        // Each step sleeps 20 ms of real time and advances the looper 20 ms. Looper time therefore
        // keeps pace with the wall clock, and worker threads get real time to run.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before any step, so a condition that already holds returns at
        // once. The deadline is checked before each further step.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
