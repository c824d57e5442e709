/*
 * Static helpers that read and write app settings in SharedPreferences. The current user name and
 * the list of user names share one file, while the language code, screen brightness and firmware
 * version each use a file named after their own key. Every setter writes synchronously with
 * commit(), and each getter supplies a default when the key is absent. removeDuplicate is a plain
 * list helper that touches no storage.
 */
package com.norretro.ralvator.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.opcom.carev2.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SPreferences {
    private static final String SP_OPCOM_CARE_SESSION = "OPCOM_CARE_SESSION1";
    private static final String SP_USER_NAME = "USER_NAME1";
    private static final String SP_USER_NAME_SET = "USER_NAME_SET1";
    private static final String SP_LANG_NAME = "LANG_NAME";
    private static final String SP_BRIGHTNESS = "BRIGHTNESS";

    private static final String SP_FWVERSION = "FWVERSION";
    //当前用户
    public static String getUserName(Context mContext) {
        // Returns "User" when no name has been stored.
        return mContext.getSharedPreferences(SP_OPCOM_CARE_SESSION, Context.MODE_PRIVATE).getString(SP_USER_NAME, "User");
    }

    public static void setUserName(Context mContext, String name) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_OPCOM_CARE_SESSION, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(SP_USER_NAME, name).commit();
    }

    //用户组
    public static void setUserNameSet(Context mContext,ArrayList<String> set) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_OPCOM_CARE_SESSION, Context.MODE_PRIVATE);
        // Going through a HashSet drops repeated names and does not keep the list's order.
        Set<String> nameSet = new HashSet<>();
        nameSet.addAll(set);
        sharedPreferences.edit().putStringSet(SP_USER_NAME_SET, nameSet).commit();
    }

    public static ArrayList<String> getUserNameSet(Context mContext) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_OPCOM_CARE_SESSION, Context.MODE_PRIVATE);
        // Copies the stored set into a new list, whose order follows the set's iteration rather
        // than the order names were added. An absent key yields an empty list.
        Set<String> set = sharedPreferences.getStringSet(SP_USER_NAME_SET, new HashSet<String>());
        ArrayList<String> result = new ArrayList<>();
        for (String a:set) {
            result.add(a);
        }
        return result;
    }

    /**
     * 去除重复数据
     */
    public static ArrayList removeDuplicate(ArrayList sourceList) {
        // Keeps the first occurrence of each value and removes later ones in place, returning the
        // same list. The inner loop walks backward, so a removal never shifts an index still to be
        // visited. Example: for [a,b,a,c,b], i=0 removes index 2, giving [a,b,c,b]; i=1 removes
        // index 3, giving [a,b,c]; then i=2 reaches size-1 and the loop stops. An empty or
        // one-element list is returned unchanged.
        for (int i = 0; i < sourceList.size() - 1; i++) {
            for (int j = sourceList.size() - 1; j > i; j--) {
                if (sourceList.get(j).equals(sourceList.get(i)))
                    sourceList.remove(j);
            }
        }
        return sourceList;
    }

    //语言名称
    public static String getLangDisplayName(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_LANG_NAME, Context.MODE_PRIVATE);
        // The stored code is compared with the language string resources in turn, and a code that
        // matches none of them falls through to English.
        String langCode = sp.getString(SP_LANG_NAME, "");
        if (langCode.equals(mContext.getResources().getString(R.string.language_tw))) {
            return "繁體中文";
        } else if (langCode.equals(mContext.getResources().getString(R.string.language_cn))) {
            return "简体中文";
        } else if (langCode.equals(mContext.getResources().getString(R.string.language_it))) {
            return "Italiano";
        } else if (langCode.equals(mContext.getResources().getString(R.string.language_es))) {
            return "Español";
        } else if (langCode.equals(mContext.getResources().getString(R.string.language_fr))) {
            return "Francais";
        } else if (langCode.equals(mContext.getResources().getString(R.string.language_be))) {
            return "Русский язык";
        } else if (langCode.equals(mContext.getResources().getString(R.string.language_de))) {
            return "Deutsch";
        }


        return "English";
    }

    public static String getLangName(Context mContext) {
        return mContext.getSharedPreferences(SP_LANG_NAME, Context.MODE_PRIVATE).getString(SP_LANG_NAME, "");
    }

    public static void setLangName(Context mContext, String name) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_LANG_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(SP_LANG_NAME, name).commit();
    }

    //屏幕亮度
    public static float getBrightness(Context mContext) {
        // Defaults to 0.5 when no brightness has been saved.
        return mContext.getSharedPreferences(SP_BRIGHTNESS, Context.MODE_PRIVATE).getFloat(SP_BRIGHTNESS, 0.5f);
    }

    public static void setBrightness(Context mContext, float v) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_BRIGHTNESS, Context.MODE_PRIVATE);
        sharedPreferences.edit().putFloat(SP_BRIGHTNESS, v).commit();
    }

    //固件版本号
    public static String getFWVersion(Context mContext) {
        // Returns the fixed default string when no version has been saved.
        return mContext.getSharedPreferences(SP_FWVERSION, Context.MODE_PRIVATE).getString(SP_FWVERSION, "1.2.040722");
    }


    public static void setFWVersion(Context mContext, String v) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_FWVERSION, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(SP_FWVERSION, v).commit();
    }


}
