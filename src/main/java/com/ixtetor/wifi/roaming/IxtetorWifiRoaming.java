package com.ixtetor.wifi.roaming;

import com.ixtetor.wifi.roamingimpl.IxtetorRoamingImpl;

/**
 * The entry point of the SDK for client applications.
 */
public class IxtetorWifiRoaming {

	private IxtetorWifiRoaming() {
	}

	/**
	 * Every call returns IxtetorRoamingImpl's shared instance; the constructor is private.
	 */
	public static IxtetorRoaming sharedInstance() {
		return IxtetorRoamingImpl.sharedInstance();
	}
}
