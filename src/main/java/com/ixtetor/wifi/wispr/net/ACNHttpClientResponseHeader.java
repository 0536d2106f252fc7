/*
 * Adapts an Apache HttpResponse to the shared header view, reading status and headers from the
 * wrapped response on each call.
 */
package com.ixtetor.wifi.wispr.net;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ACNHttpClientResponseHeader extends ACNHttpResponseHeader {
	private HttpResponse mResponse;
	public ACNHttpClientResponseHeader(HttpResponse response) {
		this.mResponse = response;
	}
	
	@Override
	public int getStatusCode() {
		if(mResponse != null && mResponse.getStatusLine() != null) {
			return mResponse.getStatusLine().getStatusCode();
		}
		// A missing response or status line yields -1.
		return -1;
	}

	@Override
	public String getFirstHeaderValue(String headerName) {
		String value = null;
		if(mResponse != null) {
			Header header = mResponse.getFirstHeader(headerName);
			if(header != null)
				value = header.getValue();
		}
		// Null when there is no response or no header of that name.
		return value;
	}
	
}
