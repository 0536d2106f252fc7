/*
 * Bridges log4j to Logcat: each event's level is mapped onto one of four android.util.Log
 * priorities and printed under the logger name, which ACNLog takes from its tag, with the stack
 * trace added when the event carries a throwable.
 */
package com.ixtetor.wifi.utility;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Hands log events to android.util.Log under their tag.
 */
public class ACNLogCatAppender extends AppenderSkeleton {

	@Override
	protected void append(LoggingEvent event) {
		int level = event.getLevel().toInt();
		int priority;
		// Checked from the top down, so FATAL lands on ERROR and TRACE on DEBUG.
		if (level >= Level.ERROR_INT) {
			priority = Log.ERROR;
		} else if (level >= Level.WARN_INT) {
			priority = Log.WARN;
		} else if (level >= Level.INFO_INT) {
			priority = Log.INFO;
		} else {
			priority = Log.DEBUG;
		}

		String message = event.getRenderedMessage();
		if (event.getThrowableInformation() != null) {
			message += "\n" + Log.getStackTraceString(event.getThrowableInformation().getThrowable());
		}
		Log.println(priority, event.getLoggerName(), message);
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	@Override
	public void close() {
	}
}
