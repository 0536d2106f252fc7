/*
 * Builds each QoS record in two steps. An add call copies what is known at the start from the
 * session cookie and the user name. The matching update call adds the duration and result,
 * serialises the record and stores it. Only the update step stores anything, so a record whose
 * update is never called is never kept.
 */
package com.ixtetor.wifi.android.qos;

import android.content.Context;

import com.ixtetor.wifi.cookie.ACNSessionCookie;
import com.ixtetor.wifi.roaming.ACNLoginCollectedInfo;
import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.utility.ACNLog;

import org.json.JSONException;

/**
 * Fills the QoS records of logins and logoffs: what is known at the start, then the outcome, when
 * the record goes to ACNQoSRecordManager.
 */
public class ACNQoSHelper {
	private static final String TAG = ACNQoSHelper.class.getSimpleName();

	/**
	 * Static methods only; never instantiated.
	 */
	private ACNQoSHelper() {
	}

	public static void addLoginQosInfo(Context context, String ssid, ACNSessionCookie cookie, String userName, ACNLoginQoSInfo info) {
		info.ssid = ssid;
		info.userName = userName;
		// Login takes its SSID from the argument, while logoff takes its SSID from the cookie.
		info.attemptTime = cookie.getAttemptTime();
	}

	public static void updateLoginQosInfo(Context context, int duration, int result, String exceptionInfo, ACNLoginQoSInfo info) {
		info.duration = duration;
		info.resultCode = result;
		info.exceptionInfo = exceptionInfo;

		// The certificate details are read from the shared collected info when the update runs, so
		// they are whatever that object holds at that moment.
		ACNLoginCollectedInfo collectedInfo = IxtetorWifiRoaming.sharedInstance().getCollectedInfo();
		info.sslCertRootCAName = collectedInfo.getSSLCertRootCAName();
		info.sslCertSubject = collectedInfo.getSSLCertSubject();
		info.sslCertValidityStart = collectedInfo.getSSLCertValidityStart();
		info.sslCertValidityEnd = collectedInfo.getSSLCertValidityEnd();
		info.sslCertIssuer = collectedInfo.getSSLCertIssuer();

		// On a JSON error the record is logged and dropped; the caller is not told.
		try {
			ACNQoSRecordManager.getInstance().addRecord(info.toJSONObject());
		} catch (JSONException e) {
			ACNLog.e(TAG, e);
		}
	}

	public static void addLogoffQosInfo(Context context, ACNSessionCookie cookie, String userName, ACNLogoffQoSInfo info) {
		info.ssid = cookie.getSSID();
		info.userName = userName;
		info.connectedTime = cookie.getConnectedTime();
	}

	public static void updateLogoffQosInfo(int duration, int result, ACNLogoffQoSInfo info) {
		info.duration = duration;
		info.resultCode = result;

		try {
			ACNQoSRecordManager.getInstance().addRecord(info.toJSONObject());
		} catch (JSONException e) {
			ACNLog.e(TAG, e);
		}
	}
}
