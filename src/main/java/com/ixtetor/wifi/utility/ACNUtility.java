package com.ixtetor.wifi.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ACNUtility {
	// the RSSI range (dBm) that WifiManager spreads over the signal levels
	private static final int MIN_RSSI = -100;
	private static final int MAX_RSSI = -55;

	private ACNUtility() {
	}

	public static boolean isStringEmptyOrNull(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * The signal level, from 0 to numLevels - 1, computed as WifiManager.calculateSignalLevel does.
	 */
	public static int calculateSignalLevel(int rssi, int numLevels) {
		if (rssi <= MIN_RSSI) {
			return 0;
		} else if (rssi >= MAX_RSSI) {
			return numLevels - 1;
		}
		// Integer division truncates. For example, rssi -70 with 5 levels gives 30 * 4 / 45 = 2.
		return (rssi - MIN_RSSI) * (numLevels - 1) / (MAX_RSSI - MIN_RSSI);
	}

	/**
	 * Formats the date as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String fromDate(Date date) {
		// A new format object on each call, because SimpleDateFormat isn't thread-safe; it uses
		// the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
