package com.ixtetor.wifi.android.qos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The quality record of one logoff: the connected time in ms, the duration in seconds.
 */
public class ACNLogoffQoSInfo {
	String ssid;
	String userName;
	long connectedTime;
	int duration;
	int resultCode;

	/**
	 * The type "logoff" separates these records from login records in the one upload array.
	 */
	JSONObject toJSONObject() throws JSONException {
		return new JSONObject().put("type", "logoff").put("ssid", ssid).put("userName", userName).put("connectedTime", connectedTime)
				.put("duration", duration).put("resultCode", resultCode);
	}
}
