/*
 * Process-wide holder of one Context, used to read and write the preferences file
 * "com.nearme.gamecenter.open" in private mode. init must run before getInstance, which throws
 * otherwise; each init replaces both the instance and the context. Each save commits
 * synchronously, and each read returns a fixed fallback when no context is held.
 */
package com.nearme.gamecenter.open.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
	private static SPUtil mInstance;

	/**
	 * Static, so it is shared by every instance and overwritten by each init and by the
	 * constructor.
	 */
	private static Context mContext;

	private SPUtil(Context context) {
		mContext = context;
	}

	public static SPUtil getInstance() {
		if (mInstance == null) {
			throw new RuntimeException("SPUtil has not been initialized");
		}

		return mInstance;
	}

	public static SPUtil init(Context context) {
		mContext = context;
		mInstance = new SPUtil(context);
		return mInstance;
	}

	private SharedPreferences getSharedPreferences() {
		if (mContext != null) {
			return mContext.getSharedPreferences("com.nearme.gamecenter.open",
					0);
		}
		return null;
	}

	public void saveBooleanPreByTag(String tag, boolean status) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean(tag, status);
			ed.commit();
		}
	}

	/**
	 * A missing key and a missing context both read as false.
	 */
	public boolean getBooleanPreByTag(String tag) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			return sp.getBoolean(tag, false);
		}
		return false;
	}

	public void saveStringPreByTag(String tag, String data) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(tag, data);
			ed.commit();
		}
	}

	public String getStringPreByTag(String tag) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			return sp.getString(tag, null);
		}
		return null;
	}

	public void saveLongPreByTag(String tag, long data) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putLong(tag, data);
			ed.commit();
		}
	}

	/**
	 * Returns -1 both for a missing key and when no context is held, so a stored -1 cannot be told
	 * apart from either case.
	 */
	public long getLongPreByTag(String tag) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			return sp.getLong(tag, -1);
		}
		return -1;
	}

	public void saveIntPreByTag(String tag, int data) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt(tag, data);
			ed.commit();
		}
	}

	public int getIntPreByTag(String tag) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			return sp.getInt(tag, -1);
		}
		return -1;
	}
	
	public void removePreByTag(String tag) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			ed.remove(tag);
			ed.commit();
		}
	}

	/**
	 * The caller's default applies only to a missing key; without a context, -1 is returned
	 * regardless. Example: getLong("k", 5) gives 5 for a missing key but -1 with no context.
	 */
	public long getLong(String tag, int defValue) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			return sp.getLong(tag, defValue);
		}
		return -1;
	}

	public int getInt(String tag, int defValue) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			return sp.getInt(tag, defValue);
		}
		return -1;
	}

}
