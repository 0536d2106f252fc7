package com.ixtetor.wifi.roaming;

import com.ixtetor.wifi.wispr.roaming.HotSpotInfo;

/**
 * A hotspot as the client application sees it: the SSID, operator (customer) name and priority of
 * HotSpotInfo, with what the phone book and the scan tell of it.
 */
public class IxtetorHotspotInfo extends HotSpotInfo {
	/**
	 * The superclass already holds the SSID, operator name and priority; these fields add the
	 * rest.
	 */
	private String operatorFullName;
	private String countryName;
	private String WEPKey;
	private String authType;
	private int rate;
	private int RSSI;

	public IxtetorHotspotInfo() {
		// Builds an empty info; the SSID and other fields are set afterwards, as the example's
		// scan does.
		super(null);
	}

	/**
	 * The operator name is kept as HotSpotInfo's customer name, so both getters return one value.
	 */
	public String getOperatorName() {
		return getCustomerName();
	}

	public void setOperatorName(String operatorName) {
		setCustomerName(operatorName);
	}

	public String getOperatorFullName() {
		return operatorFullName;
	}

	public void setOperatorFullName(String operatorFullName) {
		this.operatorFullName = operatorFullName;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getWEPKey() {
		return WEPKey;
	}

	public void setWEPKey(String WEPKey) {
		this.WEPKey = WEPKey;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getRSSI() {
		return RSSI;
	}

	public void setRSSI(int RSSI) {
		this.RSSI = RSSI;
	}
}
