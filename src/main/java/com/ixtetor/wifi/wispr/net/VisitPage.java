/*
 * Fetches one URI with a fixed user agent by trying HTTP frameworks through one ACNHttpClient in
 * priority order, returning the first non-null PageResult.
 */
package com.ixtetor.wifi.wispr.net;

import android.text.TextUtils;

import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.wispr.PageResult;
import com.ixtetor.wifi.wispr.net.ACNHttpClient.HttpFramework;

import java.io.IOException;
import java.net.URI;
import java.util.List;

public class VisitPage {
	private String mUserAgent;
	private URI mURI;

	public static int VISIT_PAGE_OK = 0;
	// visit page is error
	public static int VISIT_PAGE_ERROR = Integer.MIN_VALUE + 1;
	// visit page with an invalid URL
	public static int VISIT_PAGE_URL_INVALID = Integer.MIN_VALUE + 2;
	// visit page with an error of connection
	public static int VISIT_PAGE_CONNECTION_ERROR = Integer.MIN_VALUE + 3;
	// visit page but NOT found the login url
	public static int VISIT_PAGE_NOT_FOUND_LOGIN_URL = Integer.MIN_VALUE + 4;
	private static final String TAG = "VisitPage";
	
	public VisitPage(URI uri, String ua) {
		mURI = uri;
		this.mUserAgent = ua;
	}

	/**
	 * Null or empty postData sends a GET, with that value still passed through as the body.
	 */
	public PageResult post(String postData,int timeout, boolean autoRedirect, boolean allowAllSSL, List<String> trustedCaNames) throws IOException {
		if(TextUtils.isEmpty(postData))
			return doHttpRetry(mURI, "GET", postData, timeout, autoRedirect, allowAllSSL, trustedCaNames);
		else
			return doHttpRetry(mURI, "POST", postData, timeout, autoRedirect, allowAllSSL, trustedCaNames);
	}

	private PageResult doHttpRetry(URI uri, String verb, String body, int timeout, boolean autoRedirect, boolean allowAllSSL, List<String> trustedCaNames)
		throws IOException
	{
	
		// Null URI gives null without any network request.
		if (uri == null)
			return null;
	
		// The Apache client is tried first and the URL connection client only if it returns null
		// or throws.
		HttpFramework[] priorityQueue = new HttpFramework[]{
				HttpFramework.APACHE_DEFAULT_CLIENT,
				HttpFramework.URL_CONNECTION,
		};
	
		ACNHttpClient client = new ACNHttpClient(mUserAgent);
	
		for (int i = 0; i < priorityQueue.length; i++) {
			try {
				// the Android default client is skipped when redirects are followed automatically
				if (autoRedirect && priorityQueue[i] == HttpFramework.ANDROID_DEFAULT_CLIENT) {
					continue;
				}
	
				// A null result falls through to the next framework; if every framework returns
				// null the method returns null.
				PageResult result = client.doHttp(uri, verb, body, timeout, autoRedirect, priorityQueue[i], allowAllSSL, trustedCaNames);
				if (result != null) {
					return result;
				}
	
			} catch (IOException e) {
				ACNLog.d(TAG, "Got exception by using: " + priorityQueue[i] + ": " + e);
				// IOExceptions from earlier frameworks are logged and swallowed; only the last
				// framework's exception reaches the caller.
				if (i == priorityQueue.length - 1)
					throw e;
			}
		}
	
		return null;
	}

	public PageResult get(int timeout, boolean autoRedirect, boolean allowAllSSL, List<String> trustedCaNames) throws IOException 
	{
		return doHttpRetry(mURI, "GET", null, timeout, autoRedirect, allowAllSSL, trustedCaNames);
	}

}
