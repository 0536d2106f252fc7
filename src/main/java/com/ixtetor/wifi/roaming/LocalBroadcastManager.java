package com.ixtetor.wifi.roaming;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the SDK's broadcasts through the application context. The caller limits each intent to
 * the application's own package.
 */
public class LocalBroadcastManager {
	private final Context mContext;

	private LocalBroadcastManager(Context context) {
		mContext = context;
	}

	/**
	 * Keeps only the application context, so no Activity is held. Each call makes a new manager.
	 */
	public static LocalBroadcastManager getInstance(Context context) {
		return new LocalBroadcastManager(context.getApplicationContext());
	}

	public void sendBroadcast(Intent intent) {
		mContext.sendBroadcast(intent);
	}
}
