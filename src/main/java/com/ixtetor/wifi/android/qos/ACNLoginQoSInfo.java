/*
 * Holds one login's fields, which ACNQoSHelper fills through package access and hands on as JSON
 * to ACNQoSRecordManager.
 */
package com.ixtetor.wifi.android.qos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The quality record of one login: times in ms, the duration in seconds.
 */
public class ACNLoginQoSInfo {
	String ssid;
	String userName;
	long attemptTime;
	int duration;
	int resultCode;
	String exceptionInfo;
	String sslCertRootCAName;
	String sslCertSubject;
	String sslCertValidityStart;
	String sslCertValidityEnd;
	String sslCertIssuer;

	/**
	 * The "type" key tells login records from logoff records in the shared array; org.json drops a
	 * key whose value is null, so unset string fields do not appear.
	 */
	JSONObject toJSONObject() throws JSONException {
		return new JSONObject().put("type", "login").put("ssid", ssid).put("userName", userName).put("attemptTime", attemptTime)
				.put("duration", duration).put("resultCode", resultCode).put("exceptionInfo", exceptionInfo)
				.put("sslCertRootCAName", sslCertRootCAName).put("sslCertSubject", sslCertSubject)
				.put("sslCertValidityStart", sslCertValidityStart).put("sslCertValidityEnd", sslCertValidityEnd)
				.put("sslCertIssuer", sslCertIssuer);
	}
}
