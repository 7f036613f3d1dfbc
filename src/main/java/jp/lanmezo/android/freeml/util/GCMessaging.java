/*
 * Keeps notification settings in Android SharedPreferences at three levels: a "userIdList" file
 * with one boolean per user id, a per-account file "account_preference_<userId>" holding push,
 * vibration and LED flags, and a per-category file "<userId>_<categoryId>" holding the same three
 * flags under shorter key names. Every call opens its file by name, so there is no shared
 * in-memory state and no required call order. The flag getters default to true and isExistUserId
 * defaults to false, so removing a key restores that default. Writes use commit(), which saves
 * synchronously and whose success result is ignored here.
 */
package jp.lanmezo.android.freeml.util;

import android.content.Context;
import android.content.SharedPreferences;

public class GCMessaging {
	
	/**
	 * Returns false for an id that was never stored or has been removed; only an explicit
	 * setExistUserId(..., true) makes it true.
	 */
	public static boolean isExistUserId(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences("userIdList", Context.MODE_PRIVATE);
		return preferences.getBoolean(userId, false);
	}
	/**
	 * commit() blocks until the value is written to disk; its boolean result is discarded, so a
	 * failed write goes unnoticed.
	 */
	public static void setExistUserId(Context context, String userId, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences("userIdList", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(userId, value);
		editor.commit();
	}
	/**
	 * Deletes only the id's entry in "userIdList"; that user's account and category preference
	 * files are left as they are.
	 */
	public static void removeUserId(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences("userIdList", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(userId);
		editor.commit();
	}
	/**
	 * clear() empties the whole "userIdList" file, so isExistUserId then returns false for every
	 * id, but no account or category file is touched.
	 */
	public static void removeAllUserId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("userIdList", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The file name is built per user, so user "42" reads file "account_preference_42"; an unset
	 * flag reads as true.
	 */
	public static boolean getPushCheckbox(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences("account_preference_"+userId, Context.MODE_PRIVATE);
		return preferences.getBoolean("account_push_checkbox_preference", true);
	}
	public static void setPushCheckbox(Context context, String userId, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences("account_preference_"+userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("account_push_checkbox_preference", value);
		editor.commit();
	}
	/**
	 * Removing the key instead of writing false makes getPushCheckbox return its default of true
	 * again.
	 */
	public static void removePushCheckbox(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences("account_preference_"+userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("account_push_checkbox_preference");
		editor.commit();
	}
	
	/**
	 * Uses the same per-account file as the push flag under a separate key; unset reads as true.
	 */
	public static boolean getVibrationCheckbox(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences("account_preference_"+userId, Context.MODE_PRIVATE);
		return preferences.getBoolean("account_vibration_checkbox_preference", true);
	}
	public static void setVibrationCheckbox(Context context, String userId, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences("account_preference_"+userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("account_vibration_checkbox_preference", value);
		editor.commit();
	}
	public static void removeVibrationCheckbox(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences("account_preference_"+userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("account_vibration_checkbox_preference");
		editor.commit();
	}
	
	/**
	 * Same per-account file, LED key; unset reads as true.
	 */
	public static boolean getLedCheckbox(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences("account_preference_"+userId, Context.MODE_PRIVATE);
		return preferences.getBoolean("account_led_checkbox_preference", true);
	}
	public static void setLedCheckbox(Context context, String userId, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences("account_preference_"+userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("account_led_checkbox_preference", value);
		editor.commit();
	}
	public static void removeLedCheckbox(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences("account_preference_"+userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("account_led_checkbox_preference");
		editor.commit();
	}
	
	/**
	 * For the category level the file name joins user and category with an underscore, so user
	 * "42" and category "7" give file "42_7"; the keys drop the "account_" prefix used at account
	 * level, so the two levels never share a value.
	 */
	public static boolean getPushCheckbox(Context context, String userId, String categoryId) {
		SharedPreferences preferences = context.getSharedPreferences(userId+"_"+categoryId, Context.MODE_PRIVATE);
		return preferences.getBoolean("push_checkbox_preference", true);
	}
	public static void setPushCheckbox(Context context, String userId, String categoryId, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences(userId+"_"+categoryId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("push_checkbox_preference", value);
		editor.commit();
	}
	/**
	 * After removal, the category push getter reads true again.
	 */
	public static void removePushCheckbox(Context context, String userId, String categoryId) {
		SharedPreferences preferences = context.getSharedPreferences(userId+"_"+categoryId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("push_checkbox_preference");
		editor.commit();
	}
	
	public static boolean getVibrationCheckbox(Context context, String userId, String categoryId) {
		SharedPreferences preferences = context.getSharedPreferences(userId+"_"+categoryId, Context.MODE_PRIVATE);
		return preferences.getBoolean("vibration_checkbox_preference", true);
	}
	public static void setVibrationCheckbox(Context context, String userId, String categoryId, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences(userId+"_"+categoryId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("vibration_checkbox_preference", value);
		editor.commit();
	}
	/**
	 * After removal, the category vibration getter reads true again.
	 */
	public static void removeVibrationCheckbox(Context context, String userId, String categoryId) {
		SharedPreferences preferences = context.getSharedPreferences(userId+"_"+categoryId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("vibration_checkbox_preference");
		editor.commit();
	}
	
	public static boolean getLedCheckbox(Context context, String userId, String categoryId) {
		SharedPreferences preferences = context.getSharedPreferences(userId+"_"+categoryId, Context.MODE_PRIVATE);
		return preferences.getBoolean("led_checkbox_preference", true);
	}
	public static void setLedCheckbox(Context context, String userId, String categoryId, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences(userId+"_"+categoryId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("led_checkbox_preference", value);
		editor.commit();
	}
	/**
	 * After removal, the category LED getter reads true again.
	 */
	public static void removeLedCheckbox(Context context, String userId, String categoryId) {
		SharedPreferences preferences = context.getSharedPreferences(userId+"_"+categoryId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("led_checkbox_preference");
		editor.commit();
	}
}
