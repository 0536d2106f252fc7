package com.ixtetor.wifi.utility;

import java.util.Date;

/**
 * Tells how many milliseconds are left of a deadline.
 */
public class ACNTimeoutChecker {
	private final long mDeadline;

	public ACNTimeoutChecker(Date start, int timeoutMilliSec) {
		mDeadline = start.getTime() + timeoutMilliSec;
	}

	/**
	 * The milliseconds left, 0 once the deadline has passed.
	 */
	public int getRemainTime() {
		long remain = mDeadline - System.currentTimeMillis();
		// Clamped at 0. For example, a deadline passed by 300 ms gives 0.
		return remain > 0 ? (int) remain : 0;
	}
}
