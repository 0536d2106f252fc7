/*
 * Declared in order DEBUG, INFO, WARN, ERROR, so ordinal() rises with severity.
 */
package com.ixtetor.wifi.roaming;

public enum IxtetorLogLevel {
	LOG_LEVEL_DEBUG,
	LOG_LEVEL_INFO,
	LOG_LEVEL_WARN,
	LOG_LEVEL_ERROR
}
