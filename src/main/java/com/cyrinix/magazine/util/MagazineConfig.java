/*
 * Reads and writes the magazine's settings in the private "magazine" preferences file. Every call
 * fetches the preferences through Application.context, so that must be set first. Setters use
 * apply, so a value is seen by the next get at once while the disk write happens later.
 */
package com.cyrinix.magazine.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The magazine's stored settings.
 */
public class MagazineConfig {

	private static SharedPreferences settings() {
		return Application.context.getSharedPreferences("magazine", Context.MODE_PRIVATE);
	}

	public static int getImageIndex() {
		return settings().getInt("image_index", 0);
	}

	public static void setImageIndex(int index) {
		settings().edit().putInt("image_index", index).apply();
	}

	public static boolean getClickedAd() {
		return settings().getBoolean("clicked_ad", false);
	}

	public static void setClickedAd(boolean clicked) {
		settings().edit().putBoolean("clicked_ad", clicked).apply();
	}

	public static boolean getShowToolbar() {
		return settings().getBoolean("show_toolbar", true);
	}

	public static void setShowToolbar(boolean show) {
		settings().edit().putBoolean("show_toolbar", show).apply();
	}

	public static boolean getSoundOn() {
		// A stored true means sound is on, and the default is true, so sound plays until it is
		// switched off.
		return settings().getBoolean("mute_flag", true);
	}

	public static void setSoundOn(boolean on) {
		settings().edit().putBoolean("mute_flag", on).apply();
	}

	public static String getSearchText() {
		// The default is the empty string when no search has been saved.
		return settings().getString("search_text", "");
	}

	public static void setSearchText(String text) {
		settings().edit().putString("search_text", text).apply();
	}
}
