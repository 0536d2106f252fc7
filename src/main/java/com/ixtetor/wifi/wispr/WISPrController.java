package com.ixtetor.wifi.wispr;

import android.content.Context;
import android.text.TextUtils;

import com.ixtetor.wifi.database.ACNPhoneBookDb;
import com.ixtetor.wifi.database.ACNPhoneBookDbRecord;
import com.ixtetor.wifi.roaming.ACNLoginCollectedInfo;
import com.ixtetor.wifi.roaming.ActivationResponse;
import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.roaming.data.ACNCheckingPage;
import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.utility.ACNTimeoutChecker;
import com.ixtetor.wifi.wispr.net.VisitPage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;

/**
 * The WISPr 1.0 smart client: logs in to a hotspot's captive portal, logs off, aborts a login and
 * activates. Every request stays within the caller's time.
 */
public class WISPrController {
	private static final String TAG = WISPrController.class.getSimpleName();
	private static final String DEFAULT_USER_AGENT = "ixtetor";
	// redirects that a login follows out of WISPr before it gives up
	private static final int MAX_LOGIN_REDIRECT_NUM = 5;

	private static final int MESSAGE_TYPE_REDIRECT = 100;
	private static final int MESSAGE_TYPE_PROXY = 110;
	private static final int RESPONSE_CODE_LOGIN_SUCCEEDED = 50;
	private static final int RESPONSE_CODE_LOGIN_PENDING = 201;
	private static final int RESPONSE_CODE_LOGOFF_SUCCEEDED = 150;
	private static final int RESPONSE_CODE_ABORT_SUCCEEDED = 151;

	// the SSID and AbortLoginURL of the login under way
	private volatile ACNWISPrCookie mLoginUnderWay;

	/**
	 * @return 0 when the Internet is reachable after it, 1000 when the hotspot rejects the login or
	 *         speaks no WISPr, 1035 when the time runs out while the login is pending
	 */
	public int login(String ssid, String userName, String password, int timeoutMilliSec, ACNLoginCollectedInfo loginInfo)
			throws IOException, URISyntaxException {
		Context context = IxtetorWifiRoaming.sharedInstance().getContext();
		// One deadline for the whole login: the checking page, redirects, the login POST and every
		// poll draw on it.
		ACNTimeoutChecker timeoutChecker = new ACNTimeoutChecker(new Date(), timeoutMilliSec);
		String userAgent = getUserAgent(ssid);

		ACNWISPrSharedPreference preference = new ACNWISPrSharedPreference(context);
		ACNCheckingPage checkingPage = preference.getPreferredCheckingPage(ssid);
		if (checkingPage == null) {
			ACNLog.e(TAG, "No checking page for " + ssid);
			// The next login starts from the other checking page.
			preference.reverseCheckUrlPriority(ssid);
			return 1000;
		}

		PageResult page;
		try {
			page = visit(checkingPage.getCheckingPageURI(), null, userAgent, timeoutChecker);
		} catch (IOException e) {
			// the checking page does not answer: the next login starts from the other one
			preference.reverseCheckUrlPriority(ssid);
			throw e;
		}
		// The checking page came through untouched, so there is no captive portal in the way.
		if (page.getParser().isTextFound(checkingPage.getCheckingPageContentKey(), false)) {
			ACNLog.i(TAG, "The Internet is reachable already");
			return 0;
		}

		ACNHttpResponseParser parser = followRedirects(page, userAgent, timeoutChecker, MAX_LOGIN_REDIRECT_NUM).getParser();
		URI loginUri = parser.getLoginUri();
		if (parser.getMessageType() != MESSAGE_TYPE_REDIRECT || loginUri == null) {
			ACNLog.w(TAG, "No WISPr redirect found");
			return 1000;
		}

		ACNWISPrCookie cookie = new ACNWISPrCookie();
		cookie.setSSID(ssid);
		cookie.setUsername(userName);
		URI abortUri = parser.getAbortUri();
		if (abortUri != null) {
			cookie.setAbortURL(abortUri.toString());
		}
		// Set before the POST so loginAbort can use the AbortLoginURL while the login runs. The
		// finally block clears it on every exit, exceptions included.
		mLoginUnderWay = cookie;
		try {
			LoginRequest request = new LoginRequest();
			request.setUserName(userName);
			request.setPassword(password);
			// The checking page URL is sent as OriginatingServer.
			request.setOriginatingServer(checkingPage.getCheckingPageURI().toString());

			LoginResponse response = toLoginResponse(visit(loginUri, toPostData(request), userAgent, timeoutChecker));
			// Polls only while the reply is 201 with a LoginResultsURL. A 201 without one falls to
			// the check below and returns 1000.
			while (response.getResponseCode() == RESPONSE_CODE_LOGIN_PENDING && response.getLoginResultUrl() != null) {
				long delay = response.getDelay() * 1000L;
				// The Delay is in seconds: 5 gives 5000 ms. With only 4000 ms left it returns 1035
				// without sleeping.
				if (delay >= timeoutChecker.getRemainTime()) {
					ACNLog.w(TAG, "No time left to poll the login result");
					return 1035;
				}
				sleep(delay);
				response = toLoginResponse(visit(new URI(response.getLoginResultUrl()), null, userAgent, timeoutChecker));
			}

			if (response.getResponseCode() != RESPONSE_CODE_LOGIN_SUCCEEDED) {
				ACNLog.w(TAG, "Login failed with response code " + response.getResponseCode() + ": " + response.getReplyMessage());
				return 1000;
			}

			cookie.setConnectedTime(System.currentTimeMillis());
			cookie.setLogoffURL(response.getLogoffUrl());
			// Stored only after a success, and it keeps the LogoffURL that logoff reads.
			new ACNWISPrCookieManager(context).saveWISPrCookie(cookie);
			return 0;
		} finally {
			mLoginUnderWay = null;
		}
	}

	/**
	 * @return 0 when the hotspot logs off, 1024 when no login is stored, otherwise 1000
	 */
	public int logoff(int timeoutMilliSec) throws IOException, URISyntaxException {
		ACNWISPrCookieManager cookieManager = new ACNWISPrCookieManager(IxtetorWifiRoaming.sharedInstance().getContext());
		ACNWISPrCookie cookie = cookieManager.getWISPrCookie();
		if (cookie == null) {
			return 1024;
		}

		ACNHttpResponseParser parser = visit(new URI(cookie.getLogoffURL()), null, getUserAgent(cookie.getSSID()),
				new ACNTimeoutChecker(new Date(), timeoutMilliSec)).getParser();
		LogoffResponse response = new LogoffResponse();
		response.setMessageType(parser.getMessageType());
		response.setResponseCode(parser.getResponseCode());
		if (response.getResponseCode() != RESPONSE_CODE_LOGOFF_SUCCEEDED) {
			ACNLog.w(TAG, "Logoff failed with response code " + response.getResponseCode());
			return 1000;
		}

		// The stored login is cleared only after a success, so a failed logoff can be retried.
		cookieManager.clearCookie();
		return 0;
	}

	/**
	 * Aborts the login under way, else the stored one.
	 *
	 * @return 0 when the hotspot aborts it, 1024 when there is nothing to abort, otherwise 1000
	 */
	public int loginAbort(int timeoutInSeconds) throws IOException, URISyntaxException {
		// The volatile is read once, so it can't turn null between the check and its use.
		ACNWISPrCookie cookie = mLoginUnderWay;
		if (cookie == null) {
			cookie = new ACNWISPrCookieManager(IxtetorWifiRoaming.sharedInstance().getContext()).getWISPrCookie();
		}
		if (cookie == null || TextUtils.isEmpty(cookie.getAbortURL())) {
			return 1024;
		}

		PageResult page = visit(new URI(cookie.getAbortURL()), null, getUserAgent(cookie.getSSID()),
				new ACNTimeoutChecker(new Date(), timeoutInSeconds * 1000));
		int responseCode = page.getParser().getResponseCode();
		if (responseCode != RESPONSE_CODE_ABORT_SUCCEEDED) {
			ACNLog.w(TAG, "Abort login failed with response code " + responseCode);
			return 1000;
		}
		return 0;
	}

	/**
	 * Visits the URI and follows at most maxRedirectNum redirects out of WISPr.
	 *
	 * @return the WISPr codes of the page where it stopped, -1 where it has none
	 */
	public ActivationResponse doActivate(String ssid, URI uri, int timeoutInSeconds, ACNLoginCollectedInfo loginInfo, int maxRedirectNum)
			throws IOException, URISyntaxException {
		// The timeout is in seconds here too.
		ACNTimeoutChecker timeoutChecker = new ACNTimeoutChecker(new Date(), timeoutInSeconds * 1000);
		String userAgent = getUserAgent(ssid);

		ACNHttpResponseParser parser = followRedirects(visit(uri, null, userAgent, timeoutChecker), userAgent, timeoutChecker,
				maxRedirectNum).getParser();
		ActivationResponse response = new ActivationResponse();
		response.setMessageType(parser.getMessageType());
		response.setResponseCode(parser.getResponseCode());
		return response;
	}

	/**
	 * Follows redirects until a page holds a WISPr block, a Proxy notification through its NextURL,
	 * at most maxRedirectNum times.
	 */
	private PageResult followRedirects(PageResult page, String userAgent, ACNTimeoutChecker timeoutChecker, int maxRedirectNum)
			throws IOException, URISyntaxException {
		// With maxRedirectNum 0 or less, the given page is returned unchanged.
		for (int i = 0; i < maxRedirectNum; i++) {
			ACNHttpResponseParser parser = page.getParser();
			URI next;
			if (!parser.hasWispr()) {
				// A page without WISPr is followed by its own redirect. Inside WISPr, only a Proxy
				// notification moves on, and any other message type stops.
				next = parser.getNextUriOutOfWISPr();
			} else if (parser.getMessageType() == MESSAGE_TYPE_PROXY) {
				next = parser.getNextUriInWISPr();
			} else {
				break;
			}
			if (next == null) {
				break;
			}
			page = visit(next, null, userAgent, timeoutChecker);
		}
		return page;
	}

	/**
	 * GETs the URI, or POSTs the data to it, without following redirects.
	 */
	private static PageResult visit(URI uri, String postData, String userAgent, ACNTimeoutChecker timeoutChecker) throws IOException {
		// Each request gets only the time left on the shared deadline.
		PageResult page = new VisitPage(uri, userAgent).post(postData, timeoutChecker.getRemainTime(), false, false, null);
		if (page == null) {
			// A null page is reported as a timeout, so callers handle it with other I/O failures.
			throw new SocketTimeoutException("No time left to visit " + uri);
		}
		return page;
	}

	private static LoginResponse toLoginResponse(PageResult page) throws URISyntaxException {
		ACNHttpResponseParser parser = page.getParser();
		LoginResponse response = new LoginResponse();
		response.setMessageType(parser.getMessageType());
		response.setResponseCode(parser.getResponseCode());
		response.setReplyMessage(parser.getReplyMessage());
		response.setDelay(parser.getDelaySec());
		URI logoffUri = parser.getLogoffUri();
		if (logoffUri != null) {
			response.setLogoffUrl(logoffUri.toString());
		}
		URI loginResultsUri = parser.getLoginResultsUri();
		if (loginResultsUri != null) {
			response.setLoginResultUrl(loginResultsUri.toString());
		}
		return response;
	}

	private static String toPostData(LoginRequest request) throws UnsupportedEncodingException {
		// Form-encoded with UTF-8 URL encoding: for example, "a b&c" becomes "a+b%26c".
		return "UserName=" + URLEncoder.encode(request.getUserName(), "UTF-8") + "&Password="
				+ URLEncoder.encode(request.getPassword(), "UTF-8") + "&OriginatingServer="
				+ URLEncoder.encode(request.getOriginatingServer(), "UTF-8");
	}

	/**
	 * The user agent of the SSID's phone book record, as ACNInternetChecker takes it.
	 */
	private static String getUserAgent(String ssid) {
		ACNPhoneBookDbRecord record = ACNPhoneBookDb.getInstance().getRecord("SSID", ssid);
		// Falls back to the default agent when the SSID isn't in the phone book.
		return record == null ? DEFAULT_USER_AGENT : record.getUserAgent();
	}

	private static void sleep(long millis) throws InterruptedIOException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and raises an I/O exception, so callers handle it with
			// other I/O failures.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Login interrupted");
		}
	}
}
