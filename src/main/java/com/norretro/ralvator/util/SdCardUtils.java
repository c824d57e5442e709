package com.norretro.ralvator.util;

import java.io.File;

/**
 * The storage roots the app writes under: its own external files folder, and the one on a
 * removable card if there is one.
 */
public class SdCardUtils {

    public static String getFirstExternPath() {
        // The app's own folder on primary storage; the platform removes it with the app.
        return Apps.context.getExternalFilesDir("").getAbsolutePath();
    }

    /** The app's files folder on a second (removable) storage, or null without one. */
    public static String getSecondExternPath() {
        File[] dirs = Apps.context.getExternalFilesDirs(null);
        // Entry 0 is primary storage. An entry is null while that storage is not mounted.
        if (dirs.length < 2 || dirs[1] == null) {
            return null;
        }
        return dirs[1].getAbsolutePath();
    }
}
