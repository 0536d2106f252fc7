package com.ixtetor.wifi.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtetor.wifi.database.ACNPhoneBookDb;
import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;

/**
 * The versions of the SDK's modules and the time of the last update, kept in the application's
 * shared preferences. The phone book's version is the one the phone book file holds.
 */
public class ACNModules {
	private static final String PREFERENCE_FILE_NAME = "roamingmodules";
	private static final String KEY_ROAMING_SDK_VERSION = "RoamingSDKVersion";
	private static final String KEY_LAST_UPDATE_TIME = "LastUpdateTime";
	/**
	 * Returned when the preferences hold no version.
	 */
	private static final String ROAMING_SDK_VERSION = "2.0";

	private static final ACNModules instance = new ACNModules();

	private ACNModules() {
	}

	public static ACNModules getInstance() {
		return instance;
	}

	public String getRoamingSdkVersion() {
		return getPreferences().getString(KEY_ROAMING_SDK_VERSION, ROAMING_SDK_VERSION);
	}

	public void setRoamingSdkVersion(String version) {
		// commit writes synchronously before returning.
		getPreferences().edit().putString(KEY_ROAMING_SDK_VERSION, version).commit();
	}

	/**
	 * This is not kept in preferences. Each call reads PbInfo's Version from the phone book file
	 * in use.
	 */
	public String getPhoneBookVersion() {
		return ACNPhoneBookDb.getInstance().getVersion();
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss", empty before any update.
	 */
	public String getLastUpdateTime() {
		// The empty default is how callers tell that no update has run.
		return getPreferences().getString(KEY_LAST_UPDATE_TIME, "");
	}

	public void setLastUpdateTime(String time) {
		getPreferences().edit().putString(KEY_LAST_UPDATE_TIME, time).commit();
	}

	private SharedPreferences getPreferences() {
		// MODE_PRIVATE keeps the file readable by this application only.
		return IxtetorWifiRoaming.sharedInstance().getContext().getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	}
}
