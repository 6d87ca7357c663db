/*
 * Static wrappers over one private SharedPreferences file named "prefs_generico", with int and
 * string overloads for reading and writing. Every write uses commit, so it reaches disk before the
 * call returns. A key must be read with the same type it was written with; reading it as the other
 * type throws ClassCastException.
 */
package com.drarebex.entrenosolo;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs_generico {
	final String TAG = "PrefsGenerico";
	
	
	public static SharedPreferences get(Context context)
	{
		// The mode 0 is MODE_PRIVATE.
		return context.getSharedPreferences("prefs_generico", 0);
   	}
	
	/**
	 * Get an integer pref
	 */
	public static int getPref(Context context, String pref, int def)
	{
		SharedPreferences prefs = get(context);
		int val = prefs.getInt(pref, def);
		return val;
	}
	/**
	 * Remove a pref
	 */
	public static void removePref(Context context, String pref)
	{
		SharedPreferences prefs = get(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Removing a key that is absent changes nothing.
		editor.remove(pref)
			.commit();
	}

	
	/**
	 * Put an integer pref
	 */
	public static void putPref(Context context, String pref, int val)
	{
		SharedPreferences prefs = get(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(pref, val);
		editor.commit();
	}
	/**
	 * Get an integer pref, defaulting to -1.
	 */
	public static int getPref(Context context, String pref) {
		return getPref(context, pref, -1);
	}

	public static void setPref(Context context, String pref, int valueInt) {
		putPref(context, pref, valueInt);
	}

	public static String getPref(Context context, String pref, String def) {
		SharedPreferences prefs = get(context);
		// Returns def when the key is absent; Global relies on defaults such as "0" and null to
		// mean "no session".
		String val = prefs.getString(pref, def);
		return val;
	}

	public static void putPref(Context context, String pref, String val) {
		SharedPreferences prefs = get(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(pref, val);
		editor.commit();
	}
	/**
	 * Put a string pref
	 */
	public static void setPref(Context context, String pref, String valueString) {
		putPref(context, pref, valueString);

	}

}
