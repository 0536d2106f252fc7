/*
 * Status code and first-header lookup shared by response wrappers.
 */
package com.ixtetor.wifi.wispr.net;

public abstract class ACNHttpResponseHeader {

	abstract public int getStatusCode();
	abstract public String getFirstHeaderValue(String headerName);
}
