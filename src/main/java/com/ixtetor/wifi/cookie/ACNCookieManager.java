/*
 * Keeps a single session cookie as five keys in the shared preferences file "sessioncookiefile",
 * found through IxtetorWifiRoaming's context. saveCookie overwrites each key, and getCookie
 * rebuilds a cookie from them. Whether a cookie exists depends only on the stored SSID.
 */
package com.ixtetor.wifi.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.utility.ACNUtility;

/**
 * Keeps the last session cookie in the application's shared preferences.
 */
public class ACNCookieManager {
	private final static String COOKIE_FILE_NAME = "sessioncookiefile";
	private final static String COOKIE_KEY_SSID = "ssid";
	private final static String COOKIE_KEY_USER_NAME = "username";
	private final static String COOKIE_KEY_ATTEMPT_TIME = "attempttime";
	private final static String COOKIE_KEY_CONNECTED_TIME = "connectedtime";
	private final static String COOKIE_KEY_CONNECTED_TIME_SINCE_BOOT = "connectedtimesinceboot";

	private static final ACNCookieManager instance = new ACNCookieManager();

	private ACNCookieManager() {
	}

	public static ACNCookieManager getInstance() {
		return instance;
	}

	/**
	 * @return true when the cookie is stored
	 */
	public boolean saveCookie(ACNSessionCookie cookie) {
		// commit writes synchronously and reports success. A null SSID makes putString remove the
		// key, so getCookie then returns null.
		return getPreferences().edit().putString(COOKIE_KEY_SSID, cookie.getSSID()).putString(COOKIE_KEY_USER_NAME, cookie.getUsername())
				.putLong(COOKIE_KEY_ATTEMPT_TIME, cookie.getAttemptTime()).putLong(COOKIE_KEY_CONNECTED_TIME, cookie.getConnectedTime())
				.putLong(COOKIE_KEY_CONNECTED_TIME_SINCE_BOOT, cookie.getConnectedTimeSinceBoot()).commit();
	}

	/**
	 * @return the stored cookie, or null when none is stored
	 */
	public ACNSessionCookie getCookie() {
		SharedPreferences sp = getPreferences();
		String ssid = sp.getString(COOKIE_KEY_SSID, null);
		// An empty or missing SSID means no cookie, even when the other keys are stored.
		if (ACNUtility.isStringEmptyOrNull(ssid)) {
			return null;
		}

		ACNSessionCookie cookie = new ACNSessionCookie();
		cookie.setSSID(ssid);
		// Keys that are missing come back as a null name and zero times.
		cookie.setUsername(sp.getString(COOKIE_KEY_USER_NAME, null));
		cookie.setAttemptTime(sp.getLong(COOKIE_KEY_ATTEMPT_TIME, 0));
		cookie.setConnectedTime(sp.getLong(COOKIE_KEY_CONNECTED_TIME, 0));
		cookie.setConnectedTimeSinceBoot(sp.getLong(COOKIE_KEY_CONNECTED_TIME_SINCE_BOOT, 0));
		return cookie;
	}

	private SharedPreferences getPreferences() {
		return IxtetorWifiRoaming.sharedInstance().getContext().getSharedPreferences(COOKIE_FILE_NAME, Context.MODE_PRIVATE);
	}
}
