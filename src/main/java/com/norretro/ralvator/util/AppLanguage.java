/*
 * Maps language codes to locales through two parallel arrays. CODE_IDS holds string resources
 * whose texts are the codes, and LOCALES holds the locale at the same index. getLangList puts
 * English first and then the resource texts in array order, so its index i+1 lines up with
 * CODE_IDS[i]. ChangeLocale finds the code among those texts and rewrites the resources'
 * configuration.
 */
package com.norretro.ralvator.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.opcom.carev2.R;

import java.util.Locale;

/**
 * The languages the app offers: codes (kept by SPreferences), their names, and switching the
 * locale of a context's resources.
 */
public class AppLanguage {
    private static final String ENGLISH = "US";

    /**
     * Must keep the same length and order as LOCALES, since ChangeLocale reads both with one
     * index.
     */
    private static final int[] CODE_IDS = {
            R.string.language_tw, R.string.language_cn, R.string.language_it,
            R.string.language_es, R.string.language_fr, R.string.language_be,
            R.string.language_de
    };

    private static final Locale[] LOCALES = {
            Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.ITALIAN,
            new Locale("es"), Locale.FRENCH, new Locale("ru"), Locale.GERMAN
    };

    /** Names in the same order as getLangList, as SPreferences.getLangDisplayName gives them. */
    private static final String[] NAMES = {
            "English", "繁體中文", "简体中文", "Italiano", "Español", "Francais", "Русский язык", "Deutsch"
    };

    public static String[] getLangList(Context context) {
        String[] list = new String[CODE_IDS.length + 1];
        list[0] = ENGLISH;
        for (int i = 0; i < CODE_IDS.length; i++) {
            list[i + 1] = context.getString(CODE_IDS[i]);
        }
        return list;
    }

    public static String[] getLangNameList(Context context) {
        return NAMES.clone();
    }

    public static void setCurrentLang(Context context, String code) {
        SPreferences.setLangName(context, code);
    }

    /** Unknown or empty code ("US", "" before any choice): English. */
    public static void ChangeLocale(Context context, String code) {
        Resources res = context.getResources();
        Locale locale = Locale.ENGLISH;
        for (int i = 0; i < CODE_IDS.length; i++) {
            // The match is exact and case-sensitive against the resource text; a null code throws
            // here.
            if (code.equals(res.getString(CODE_IDS[i]))) {
                locale = LOCALES[i];
                break;
            }
        }
        // Only the locale changes; the rest of the current configuration is carried over into the
        // copy.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
