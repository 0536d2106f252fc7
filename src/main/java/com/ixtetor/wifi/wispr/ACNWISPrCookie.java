/*
 * Holds one WISPr session record: SSID, user name, connection time in ms, logoff URL and an
 * optional abort URL. Fields start unset and are set one by one. ACNWISPrCookieManager decides
 * which of them are required when it saves or loads.
 */
package com.ixtetor.wifi.wispr;

import com.ixtetor.wifi.utility.ACNLog;

/**
 This is WISPr cookie class.

 Note:
 Unit of time is ms(milli second) as default.

 Sample code
 {
 ACNWISPrCookie cookie = new ACNWISPrCookie();
 cookie.setSSID(ssid);
 cookie.setUsername(username);
 cookie.setConnectedTime(System.currentTimeMillis());
 cookie.setLogoffURL(logofURL);
 }

 **/

public class ACNWISPrCookie {
    private final static String TAG = "ACNWISPrCookie";

    private String ssid;
    private String userName;
    /**
     * Stays 0 until set; the manager treats only -1 as missing when it loads.
     */
    private long connectedTime;
    private String logoffURL;
    private String abortURL;

    public ACNWISPrCookie() {
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public String getSSID() {
        return this.ssid;
    }

    public void setUsername(String user_name) {
        this.userName = user_name;
    }

    public String getUsername() {
        return this.userName;
    }

    public void setConnectedTime(long connected_time) {
        this.connectedTime = connected_time;
    }

    public long getConnectedTime() {
        return this.connectedTime;
    }

    public void setLogoffURL(String logoffURL) {
        this.logoffURL = logoffURL;
    }

    public String getLogoffURL() {
        return this.logoffURL;
    }

    public void setAbortURL(String abortURL) {
        this.abortURL = abortURL;
    }

    public String getAbortURL() {
        return this.abortURL;
    }

    /**
     * Logs every field at debug level, including user name and URLs; the manager calls it on each
     * save and each successful load.
     */
    public void dump() {
        ACNLog.d(TAG, "ssid: " + ssid);
        ACNLog.d(TAG, "userName: " + userName);
        ACNLog.d(TAG, "connectedTime: " + connectedTime);
        ACNLog.d(TAG, "logoffURL: " + logoffURL);
        ACNLog.d(TAG, "abortURL: " + abortURL);
    }
}
