package com.ixtetor.wifi.roaming;

/**
 * The MessageType and ResponseCode of a hotspot's WISPr reply; -1 where the reply has none.
 */
public class ResponseInfo {
	/**
	 * Stays -1 until a setter runs, so a fresh instance reports no codes.
	 */
	private int messageType = -1;
	private int responseCode = -1;

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
}
