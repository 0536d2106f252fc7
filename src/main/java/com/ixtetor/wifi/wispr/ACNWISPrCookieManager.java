/*
 * Persists a single ACNWISPrCookie in a private SharedPreferences file, so each save overwrites
 * the last. Saving requires SSID, user name and logoff URL, and stores a missing abort URL as an
 * empty string. Loading rebuilds a cookie only when those three are non-empty and a connection
 * time was stored; otherwise it returns null. clearCookie empties the whole file, and save and
 * clear report 0 on success and -1 on failure.
 */
package com.ixtetor.wifi.wispr;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.utility.ACNUtility;

/**
 This is WISPr cookie manager, it contains saveWISPrCookie/getWISPrCookie member fucntions.

 **/

public class ACNWISPrCookieManager {
    private final static String TAG = "ACNWISPrCookieManager";
    private final static String COOKIE_FILE_NAME = "wisprcookiefile";
    /**
     * The same key constants serve both saving and loading, so renaming one leaves earlier stored
     * values unread.
     */
    private final static String COOKIE_KEY_SSID = "key1";
    private final static String COOKIE_KEY_USER_NAME = "key2";
    private final static String COOKIE_KEY_CONNECTED_TIME = "key4";
    private final static String COOKIE_KEY_LOGOFF_URL = "key5";
    private final static String COOKIE_KEY_ABORT_URL = "key6";

    Context mContext;

    public ACNWISPrCookieManager(Context context) {
        mContext = context;
    }

    /**
     * Save WISPr cookie
     *
     * @param cookie
     * @return - 0: successful  -1: failed
     */
    public int saveWISPrCookie(ACNWISPrCookie cookie) {
        int result = -1;

        if (cookie == null) {
            return result;
        }

        // Dumps before validation, so a cookie rejected below is still logged.
        cookie.dump();

        SharedPreferences sp = mContext.getSharedPreferences(COOKIE_FILE_NAME, Context.MODE_PRIVATE);
        if (sp == null) {
            ACNLog.e(TAG, "Can not get shared preference file to store WISPr cookie");
            return result;
        }

        String ssid = cookie.getSSID();
        String userName = cookie.getUsername();
        String logoffURL = cookie.getLogoffURL();
        String abortURL = cookie.getAbortURL();
        long connectedTime = cookie.getConnectedTime();

        // Only null is checked here. An empty SSID, user name or logoff URL is saved, but it makes
        // getWISPrCookie return null later.
        if (ssid == null) {
            ACNLog.i(TAG, "Try to save cookie with a null SSID");
            return result;
        }
        if (userName == null) {
            ACNLog.i(TAG, "Try to save cookie with a null user name");
            return result;
        }
        if (logoffURL == null) {
            ACNLog.i(TAG, "Try to save cookie with a null logoffURL");
            return result;
        }
        // An empty abort URL passes the loader's checks, unlike the required fields.
        if (abortURL == null) abortURL = "";       // AbortURL is optional

        // Store into shared preferences
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(COOKIE_KEY_SSID, ssid);
        editor.putString(COOKIE_KEY_USER_NAME, userName);
        editor.putString(COOKIE_KEY_LOGOFF_URL, logoffURL);
        editor.putString(COOKIE_KEY_ABORT_URL, abortURL);
        editor.putLong(COOKIE_KEY_CONNECTED_TIME, connectedTime);
        // commit writes synchronously and returns whether the write succeeded, and that becomes
        // the 0 or -1 result.
        boolean commitResult = editor.commit();

        if (commitResult == true) {
            result = 0;
        }
        return result;
    }

    /**
     * Get WISPr cookie
     *
     * @return - the stored cookie, or null if none is complete
     */
    public ACNWISPrCookie getWISPrCookie() {
        ACNWISPrCookie cookie = null;

        SharedPreferences sp = mContext.getSharedPreferences(COOKIE_FILE_NAME, Context.MODE_PRIVATE);
        if (sp == null) {
            ACNLog.e(TAG, "Can not get shared preference file of stored WISPr cookie");
            return cookie;
        }

        // Get value from shared preference
        String ssid = sp.getString(COOKIE_KEY_SSID, "");
        String userName = sp.getString(COOKIE_KEY_USER_NAME, "");
        String logoffURL = sp.getString(COOKIE_KEY_LOGOFF_URL, "");
        String abortURL = sp.getString(COOKIE_KEY_ABORT_URL, "");
        // -1 is the default for a missing key and is rejected below, so a stored time of exactly
        // -1 also counts as absent.
        long connectedTime = sp.getLong(COOKIE_KEY_CONNECTED_TIME, -1);

        // Create a new cookie
        if (ACNUtility.isStringEmptyOrNull(ssid)) {
            ACNLog.e(TAG, "Null ssid in stored WISPr cookie file");
        } else if (ACNUtility.isStringEmptyOrNull(userName)) {
            ACNLog.e(TAG, "Null userName in stored WISPr cookie file");
        } else if (ACNUtility.isStringEmptyOrNull(logoffURL)) {
            ACNLog.e(TAG, "Null logoffURL in stored WISPr cookie file");
        } else if (connectedTime == -1) {
            ACNLog.e(TAG, "Null connectedTime in stored WISPr cookie file");
        } else {
            cookie = new ACNWISPrCookie();
            cookie.setSSID(ssid);
            cookie.setUsername(userName);
            cookie.setAbortURL(abortURL);
            cookie.setLogoffURL(logoffURL);
            cookie.setConnectedTime(connectedTime);
            cookie.dump();
        }

        return cookie;
    }

    /**
     * Clear WISPr cookie
     *
     * @return - 0: successful  -1: failed
     */
    public int clearCookie() {
        int result = -1;

        ACNLog.d(TAG, "Clear wispr cookie");

        SharedPreferences sp = mContext.getSharedPreferences(COOKIE_FILE_NAME, Context.MODE_PRIVATE);
        if (sp == null) {
            ACNLog.e(TAG, "Can not get shared preference file of stored WISPr cookie");
            return result;
        }

        // clear removes every key in the file, not only the cookie keys.
        if (sp.edit().clear().commit() == true) {
            result = 0;
        }

        return result;
    }
}
