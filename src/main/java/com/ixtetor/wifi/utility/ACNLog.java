package com.ixtetor.wifi.utility;

import org.apache.log4j.Logger;

/**
 * The SDK's log: each line goes to the log4j logger named by its tag, and so to the appenders
 * that moduleInit gives the root logger.
 */
public class ACNLog {

	private ACNLog() {
	}

	public static void d(String tag, String msg) {
		// The tag names the logger, so a level can be set per tag as well as on the root.
		Logger.getLogger(tag).debug(msg);
	}

	public static void d(String tag, Throwable tr) {
		Logger.getLogger(tag).debug(tr.toString(), tr);
	}

	public static void i(String tag, String msg) {
		Logger.getLogger(tag).info(msg);
	}

	public static void w(String tag, String msg) {
		Logger.getLogger(tag).warn(msg);
	}

	public static void e(String tag, String msg) {
		Logger.getLogger(tag).error(msg);
	}

	public static void e(String tag, Throwable tr) {
		Logger.getLogger(tag).error(tr.toString(), tr);
	}
}
