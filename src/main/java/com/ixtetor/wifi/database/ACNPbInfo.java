package com.ixtetor.wifi.database;

import com.ixtetor.wifi.roaming.data.ACNCheckingPage;

/**
 * The phone book's own information, from its table PbInfo(Key, Value).
 */
public class ACNPbInfo {
	private String mVersion;
	private ACNCheckingPage mDefaultCheckingPage;

	/**
	 * Only the database package builds this. The version is null when PbInfo has no Version row.
	 */
	ACNPbInfo(String version, ACNCheckingPage defaultCheckingPage) {
		mVersion = version;
		mDefaultCheckingPage = defaultCheckingPage;
	}

	public String getVersion() {
		return mVersion;
	}

	/**
	 * Returns null when the phone book sets no default checking page.
	 */
	public ACNCheckingPage getDefaultCheckingPage() {
		return mDefaultCheckingPage;
	}
}
