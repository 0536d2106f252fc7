/*
 * Holds one session as ACNCookieManager stores and rebuilds it, with each field mapped to one
 * preference key. A new instance has null strings and zero times. ACNQoSHelper reads the attempt
 * time and connected time from it for its records.
 */
package com.ixtetor.wifi.cookie;

/**
 * The last login session: who logged in to which SSID, and when (ms).
 */
public class ACNSessionCookie {
	private String ssid;
	private String userName;
	private long attemptTime;
	private long connectedTime;
	private long connectedTimeSinceBoot;

	public String getSSID() {
		return ssid;
	}

	public void setSSID(String ssid) {
		this.ssid = ssid;
	}

	public String getUsername() {
		return userName;
	}

	public void setUsername(String userName) {
		this.userName = userName;
	}

	public long getAttemptTime() {
		return attemptTime;
	}

	public void setAttemptTime(long attemptTime) {
		this.attemptTime = attemptTime;
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public void setConnectedTime(long connectedTime) {
		this.connectedTime = connectedTime;
	}

	public long getConnectedTimeSinceBoot() {
		return connectedTimeSinceBoot;
	}

	public void setConnectedTimeSinceBoot(long connectedTimeSinceBoot) {
		this.connectedTimeSinceBoot = connectedTimeSinceBoot;
	}
}
