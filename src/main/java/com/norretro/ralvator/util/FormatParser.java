/*
 * Parses a JSON description of supported preview formats and keeps the result for later reads
 * through the getters. Only the first entry of the "formats" array is used: its index, type and
 * default values are stored, and its "size" list of "WxH" strings becomes mPreviewSizes. The first
 * size stays at the head of the list, while the remaining ones are de-duplicated and sorted by
 * ascending width.
 */
package com.norretro.ralvator.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatParser {
    protected static final String TAG = "FormatParse";
    /**
     * 支持的格式列表
     */
    ArrayList<PreviewSize> mPreviewSizes = new ArrayList<PreviewSize>();
    private int index;
    private int type;
    private int def;

    public ArrayList<PreviewSize> getmPreviewSizes() {
        return mPreviewSizes;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public int getDef() {
        return def;
    }

    /**
     * A null string leaves all state untouched. A JSONException is caught after any fields already
     * set, so a missing "size" array keeps the new index, type and default but the old sizes.
     * Non-numeric sizes, or sizes without an "x", throw NumberFormatException or
     * ArrayIndexOutOfBoundsException to the caller.
     */
    public void parseJsonFormat(String Jsonstring) {
        if (Jsonstring == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(Jsonstring);
            Log.e(TAG, "JsonString:" + Jsonstring);
            JSONArray formatsArray = json.getJSONArray("formats");
            index = formatsArray.getJSONObject(0).getInt("index");
            type = formatsArray.getJSONObject(0).getInt("type");
            def = formatsArray.getJSONObject(0).getInt("default");
            JSONArray sizeArray = formatsArray.getJSONObject(0).getJSONArray("size");
            mPreviewSizes.clear();
            ArrayList<PreviewSize> sizes = new ArrayList<PreviewSize>();
            // Starts at 1 because entry 0 is handled separately and put back at the head after
            // sorting.
            for (int i = 1; i < sizeArray.length(); i++) {
                PreviewSize temp = new PreviewSize();
                String str = sizeArray.getString(i);
                String[] ss = str.split("x");
                temp.width = Integer.parseInt(ss[0]);
                temp.height = Integer.parseInt(ss[1]);
                sizes.add(temp);
                Log.e(TAG, "width:" + temp.width + "  height:" + temp.height);
            }
            for (int i = 0; i < sizes.size(); i++) {
                // A size listed twice is kept once (PreviewSize compares width and height).
                if (!mPreviewSizes.contains(sizes.get(i))) {
                    mPreviewSizes.add(sizes.get(i));
                }
            }
            // Sorting compares width only and is stable, so sizes with equal widths keep their
            // input order. ["1280x720","640x480","1280x720","320x240"] gives 640x480, 1280x720,
            // 320x240 from the loops, which sort to 320x240, 640x480, 1280x720, and then 1280x720
            // is inserted in front.
            mPreviewSizes = sortPreviewList(mPreviewSizes);
            PreviewSize size = new PreviewSize();
            // Entry 0 is not checked against the rest, so it can appear twice; an empty size array
            // throws here and leaves mPreviewSizes empty.
            String str = sizeArray.getString(0);
            String[] ss = str.split("x");
            size.width = Integer.parseInt(ss[0]);
            size.height = Integer.parseInt(ss[1]);
            mPreviewSizes.add(0, size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<PreviewSize> sortPreviewList(ArrayList<PreviewSize> list) {
        Collections.sort(list, new Comparator<PreviewSize>() {
            @Override
            public int compare(PreviewSize lhs, PreviewSize rhs) {
                return Integer.compare(lhs.width, rhs.width);
            }
        });
        return list;
    }

    /**
     * An inner non-static class, so each instance needs an enclosing FormatParser.
     */
    public class PreviewSize {
        public int width;
        public int height;

        @Override
        public boolean equals(Object o) {
            return o instanceof PreviewSize && ((PreviewSize) o).width == width && ((PreviewSize) o).height == height;
        }

        @Override
        public int hashCode() {
            // Consistent with equals on width and height: 640x480 hashes to 640*31+480 = 20320.
            return width * 31 + height;
        }
    }

}
