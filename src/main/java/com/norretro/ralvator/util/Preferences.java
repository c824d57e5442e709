/*
 * Stores each setting in its own private SharedPreferences file, named like the key inside it, and
 * reads it back with a fixed default when nothing was saved. Setters call commit, which writes
 * synchronously, and its boolean result is dropped. Until a setter runs, the getters return 2.0f,
 * 1.5f and 0 for the three float scales, 0 and 2 for the two int scales, and "English" for the
 * language.
 */
package com.norretro.ralvator.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	/************************** User Information **************************/
	// user name
	public static void setUserName(Context context) {
		// Takes no name. It always stores the same constant that the getter uses as its default,
		// so getUserName returns the same text before and after this call.
		SharedPreferences sf = context.getSharedPreferences("username",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sf.edit();
		edit.putString("username", "OPCOM Care User");
		edit.commit();
	}

	public static String getUserName(Context context) {
		SharedPreferences sf = context.getSharedPreferences("username",
				Context.MODE_PRIVATE);
		return sf.getString("username", "OPCOM Care User");
	}

	/************************** Language Name **************************/
	public static String getLangName(Context context){
		SharedPreferences sp = context.getSharedPreferences("LangName", Context.MODE_PRIVATE);
		return sp.getString("LangName","English");
	}

	public static void setLangName(Context context,String langName){
		SharedPreferences sp = context.getSharedPreferences("LangName", Context.MODE_PRIVATE);
		sp.edit().putString("LangName", langName).commit();
	}

	/************************** Default Scale **************************/
	public static void setDefaultScale(Context context, float defaultScale) {
		// The file and key carry the 640 label, apart from the 960 pair below, so the two default
		// scales are stored and read independently.
		SharedPreferences sf = context.getSharedPreferences("Default640",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sf.edit();
		edit.putFloat("Default640", defaultScale);
		edit.commit();
	}

	public static float getDefaultScale(Context context) {
		SharedPreferences sf = context.getSharedPreferences("Default640",
				Context.MODE_PRIVATE);
		return sf.getFloat("Default640", 2.0f);
	}

	/************************** Default Scale for 960 **************************/
	public static void setDefaultScale1(Context context, float defaultScale) {
		SharedPreferences sf = context.getSharedPreferences("Default960",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sf.edit();
		edit.putFloat("Default960", defaultScale);
		edit.commit();
	}

	public static float getDefaultScale1(Context context) {
		SharedPreferences sf = context.getSharedPreferences("Default960",
				Context.MODE_PRIVATE);
		return sf.getFloat("Default960", 1.5f);
	}
/************************** Scale **************************/
	public static void setScale(Context context, float scale) {
		SharedPreferences sf = context.getSharedPreferences("Scale",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sf.edit();
		edit.putFloat("Scale", scale);
		edit.commit();
	}

	/**
	 * A stored 0 and a missing value both read back as 0.
	 */
	public static float getScale(Context context) {
		SharedPreferences sf = context.getSharedPreferences("Scale",
				Context.MODE_PRIVATE);
		return sf.getFloat("Scale", 0);
	}
/************************** OTG Scale **************************/
	public static void setOtgScale(Context context, int scale) {
		// The OTG and WiFi scales live in separate files, so setting one never changes the other.
		// Their defaults differ: 0 here and 2 for WiFi.
		SharedPreferences sf = context.getSharedPreferences("Scaleotg1",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sf.edit();
		edit.putInt("Scaleotg1", scale);
		edit.commit();
	}
	public static int getOtgScale(Context context) {
		SharedPreferences sf = context.getSharedPreferences("Scaleotg1",
				Context.MODE_PRIVATE);
		return sf.getInt("Scaleotg1", 0);
	}
    /**************************WIFI Scale**************************/
	public static void setWifiScale(Context context,int Wifiscale){
        SharedPreferences sf = context.getSharedPreferences("Scalewifi",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sf.edit();
        edit.putInt("Scalewifi",Wifiscale);
        edit.commit();
    }
    public static int getWifiScale(Context context){
        SharedPreferences sf=context.getSharedPreferences("Scalewifi",Context.MODE_PRIVATE);
        return sf.getInt("Scalewifi",2);
    }


}
