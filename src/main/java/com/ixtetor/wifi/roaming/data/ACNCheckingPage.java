package com.ixtetor.wifi.roaming.data;

import android.text.TextUtils;

import com.ixtetor.wifi.utility.ACNLog;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A page whose content key shows that the Internet is reachable.
 */
public class ACNCheckingPage {
	private static final String TAG = ACNCheckingPage.class.getSimpleName();

	private URI mCheckingPageURI;
	private String mContentKey;

	public ACNCheckingPage(URI checkingPageURI, String contentKey) {
		mCheckingPageURI = checkingPageURI;
		mContentKey = contentKey;
	}

	/**
	 * Returns null when the URL is empty or invalid.
	 */
	public static ACNCheckingPage fromUrl(String url, String contentKey) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		try {
			// java.net.URI also accepts relative or scheme-less text, so only a syntax error
			// returns null.
			return new ACNCheckingPage(new URI(url), contentKey);
		} catch (URISyntaxException e) {
			// The caller gets null, not the exception.
			ACNLog.e(TAG, "Invalid checking page: " + url);
			return null;
		}
	}

	public URI getCheckingPageURI() {
		return mCheckingPageURI;
	}

	public String getCheckingPageContentKey() {
		return mContentKey;
	}
}
