/*
 * Wraps a status code and a header map behind the ACNHttpResponseHeader accessors; a header lookup
 * gives the first value stored for that exact name, or null when the map or name is absent.
 */
package com.ixtetor.wifi.wispr.net;

import java.util.List;
import java.util.Map;

public class ACNUrlConnectionResponseHeader extends ACNHttpResponseHeader {
	int statusCode = -1;
	Map<String, List<String>> mHeaders;
	
	public ACNUrlConnectionResponseHeader(int statusCode, Map<String, List<String>> headers) {
		this.statusCode = statusCode;
		this.mHeaders = headers;
	}
	
	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getFirstHeaderValue(String headerType) {
		if (mHeaders != null && mHeaders.containsKey(headerType))
			return mHeaders.get(headerType).get(0);
		else
			return null;
	}

}
