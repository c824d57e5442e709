/*
 * Builds one row of media-store values from a file path and inserts it into the external images or
 * video table. Both public methods share baseValues, which fills the path, names, MIME type and
 * times; the video method also adds the duration.
 */
package com.norretro.ralvator.util;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

/**
 * Tells the media store about a photo or video the app has written, so galleries list it.
 */
public class AlbumNotifyHelper {

    public static void insertImageToMediaStore(Context context, String filePath, long createTime) {
        ContentValues values = baseValues(filePath, createTime, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void insertVideoToMediaStore(Context context, String filePath, long createTime, long duration) {
        ContentValues values = baseValues(filePath, createTime, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A time of 0 or less means "now". */
    private static ContentValues baseValues(String filePath, long createTime, String mimeType) {
        // A createTime of 0 or below is replaced by the current clock, so both date columns get a
        // real time.
        if (createTime <= 0) {
            createTime = System.currentTimeMillis();
        }
        File file = new File(filePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, createTime);
        // DATE_ADDED is in seconds while DATE_TAKEN keeps milliseconds: 5000 ms is stored as 5.
        values.put(MediaStore.MediaColumns.DATE_ADDED, createTime / 1000);
        return values;
    }
}
