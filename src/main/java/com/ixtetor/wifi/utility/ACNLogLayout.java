package com.ixtetor.wifi.utility;

import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * One line an event: time, level, tag and message, followed by the stack trace if there is one.
 */
public class ACNLogLayout extends Layout {

	@Override
	public String format(LoggingEvent event) {
		// For example: "<time> WARN ACNUpdateManager: Update cancelled". The time is in the form
		// fromDate gives.
		StringBuilder line = new StringBuilder(ACNUtility.fromDate(new Date(event.getTimeStamp())));
		line.append(' ').append(event.getLevel()).append(' ').append(event.getLoggerName()).append(": ")
				.append(event.getRenderedMessage()).append(LINE_SEP);

		String[] trace = event.getThrowableStrRep();
		if (trace != null) {
			for (String traceLine : trace) {
				line.append(traceLine).append(LINE_SEP);
			}
		}
		return line.toString();
	}

	@Override
	public boolean ignoresThrowable() {
		// False tells appenders that this layout writes the stack trace, so they don't add it
		// again.
		return false;
	}

	@Override
	public void activateOptions() {
	}
}
