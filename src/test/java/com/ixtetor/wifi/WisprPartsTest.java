/*
 * Checks SDK parts one at a time without a network: the WISPr response parser, built on a fixed
 * portal URI and a 302 response; the cookie manager on the application context; and the choice of
 * checking page between phone book and config. The parser cases cover XML inside HTML comments,
 * entity decoding, relative URL resolution, and the fallback order for redirects outside WISPr.
 */
package com.ixtetor.wifi;

import static com.ixtetor.wifi.RoamingTestSupport.context;
import static com.ixtetor.wifi.RoamingTestSupport.hotspot;
import static com.ixtetor.wifi.RoamingTestSupport.phoneBookFile;
import static com.ixtetor.wifi.RoamingTestSupport.writeConfig;
import static com.ixtetor.wifi.RoamingTestSupport.writePhoneBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixtetor.wifi.roaming.IxtetorRoaming;
import com.ixtetor.wifi.roaming.data.ACNCheckingPage;
import com.ixtetor.wifi.wispr.ACNHttpResponseParser;
import com.ixtetor.wifi.wispr.ACNWISPrCookie;
import com.ixtetor.wifi.wispr.ACNWISPrCookieManager;
import com.ixtetor.wifi.wispr.ACNWISPrSharedPreference;
import com.ixtetor.wifi.wispr.net.ACNUrlConnectionResponseHeader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that login, logoff and the Internet check rest on. */
@RunWith(RobolectricTestRunner.class)
public class WisprPartsTest {
	private static final URI PORTAL = URI.create("http://gw.example/portal/index.html");

	/**
	 * Each parse is a 302 that carries a Location header only when location is non-null, so the
	 * header-or-body order can be tested.
	 */
	private static ACNHttpResponseParser parse(String body, String location) {
		Map<String, List<String>> headers = location == null ? Collections.<String, List<String>> emptyMap()
				: Collections.singletonMap("Location", Collections.singletonList(location));
		return new ACNHttpResponseParser(PORTAL, new ACNUrlConnectionResponseHeader(302, headers), body);
	}

	@Test
	public void parserReadsTheWisprBlockInsideAComment() throws Exception {
		ACNHttpResponseParser parser = parse("<html><!--<?xml version=\"1.0\"?><WISPAccessGatewayParam xmlns=\"x\"><Redirect>"
				+ "<MessageType>100</MessageType><ResponseCode>0</ResponseCode>"
				+ "<LoginURL><![CDATA[https://gw.example/login?a=1&amp;b=2]]></LoginURL><AbortLoginURL>../abort</AbortLoginURL>"
				+ "<LocationName>Caf&#233; &lt;1&gt;</LocationName><ReplyMessage>Welcome &amp; hi</ReplyMessage>"
				+ "</Redirect></WISPAccessGatewayParam>--></html>", null);

		// The block is found even inside an HTML comment, and the expected login URI shows &amp;
		// in CDATA text turned into &.
		assertTrue(parser.hasWispr());
		assertEquals(100, parser.getMessageType());
		assertEquals(0, parser.getResponseCode());
		assertEquals(URI.create("https://gw.example/login?a=1&b=2"), parser.getLoginUri());
		assertEquals(URI.create("http://gw.example/abort"), parser.getAbortUri());
		assertEquals("Caf\u00e9 <1>", parser.getLocationName());
		assertEquals("Welcome & hi", parser.getReplyMessage());
		// No Delay or LogoffURL element is present, giving 0 and null.
		assertEquals(0, parser.getDelaySec());
		assertNull(parser.getLogoffUri());
		// An illegal | in the URL throws from getLoginUri, not from the constructor, so building a
		// parser on a bad URL does not fail.
		assertThrows(URISyntaxException.class, () -> parse("<WISPAccessGatewayParam><Redirect><LoginURL>http://gw.example/login?a|b</LoginURL>"
				+ "</Redirect></WISPAccessGatewayParam>", null).getLoginUri());
	}

	@Test
	public void parserWithoutWisprGivesNoCodes() throws Exception {
		// The block is never closed and MessageType is not a number, so no WISPr data is reported.
		ACNHttpResponseParser parser = parse("<html><WISPAccessGatewayParam><MessageType>abc</MessageType></html>", null);
		assertFalse(parser.hasWispr());
		assertEquals(-1, parser.getMessageType());
		assertEquals(-1, parser.getResponseCode());
		assertNull(parser.getLoginUri());
		// The second argument picks case-insensitive search: lower-case text matches only when it
		// is true.
		assertTrue(parser.isTextFound("messagetype", true));
		assertFalse(parser.isTextFound("messagetype", false));
		assertTrue(parser.isTextFound("MessageType", false));
	}

	@Test
	public void redirectsOutOfWisprTakeLocationThenMetaRefreshThenScript() throws Exception {
		// The commented-out meta tag is skipped, so old.example is never chosen and the upper-case
		// tag is used.
		String meta = "<!-- <meta http-equiv=\"refresh\" content=\"0; url=http://old.example/\"> -->"
				+ "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"2; URL=/next page?x=1&amp;y=2\">";
		String script = "<script>window.location.replace( \"http://script.example/go\" );</script>";

		// A Location header wins over both the meta refresh and the script.
		assertEquals(URI.create("http://gw.example/from-header"), parse(meta + script, "/from-header").getNextUriOutOfWISPr());
		// The relative meta URL is resolved against the portal host; its space becomes + and &amp;
		// becomes &.
		assertEquals(URI.create("http://gw.example/next+page?x=1&y=2"), parse(meta + script, null).getNextUriOutOfWISPr());
		// Without meta, the target of the script's replace call is used.
		assertEquals(URI.create("http://script.example/go"), parse(script, null).getNextUriOutOfWISPr());
		assertEquals(URI.create("http://gw.example/portal/href"), parse("window.location.href = \"href\"", null).getNextUriOutOfWISPr());
		assertNull(parse("<html>no redirect</html>", null).getNextUriOutOfWISPr());
		// A bad Location throws instead of falling back to the body.
		assertThrows(URISyntaxException.class, () -> parse("<html></html>", "/next?a|b").getNextUriOutOfWISPr());
	}

	@Test
	public void wisprCookieIsKeptUntilCleared() {
		ACNWISPrCookieManager manager = new ACNWISPrCookieManager(context());
		assertNull(manager.getWISPrCookie());

		ACNWISPrCookie incomplete = new ACNWISPrCookie();
		incomplete.setSSID("Cafe");
		incomplete.setUsername("alice");
		// Without a connected time and logoff URL the save returns -1 and stores nothing.
		assertEquals(-1, manager.saveWISPrCookie(incomplete));
		assertNull(manager.getWISPrCookie());

		ACNWISPrCookie cookie = new ACNWISPrCookie();
		cookie.setSSID("Cafe");
		cookie.setUsername("alice");
		cookie.setConnectedTime(1234L);
		cookie.setLogoffURL("http://gw.example/logoff");
		assertEquals(0, manager.saveWISPrCookie(cookie));

		ACNWISPrCookie stored = manager.getWISPrCookie();
		assertEquals("Cafe", stored.getSSID());
		assertEquals("alice", stored.getUsername());
		assertEquals(1234L, stored.getConnectedTime());
		assertEquals("http://gw.example/logoff", stored.getLogoffURL());
		// An abort URL that was never set comes back as an empty string.
		assertEquals("", stored.getAbortURL());

		assertEquals(0, manager.clearCookie());
		assertNull(manager.getWISPrCookie());
	}

	@Test
	public void preferredCheckingPageAlternatesBetweenPhoneBookAndConfig() throws Exception {
		writeConfig("CheckingPage", "http://config.example/check", "CheckingPageContent", "config key");
		IxtetorRoaming sdk = RoamingTestSupport.freshSdk();
		sdk.moduleInit(context());
		// The test initialises its own SDK, so the finally releases it even when an assertion
		// fails.
		try {
			writePhoneBook(phoneBookFile(), null, hotspot("Cafe", "OpA", "Japan", 1, "http://pb.example/check"));
			ACNWISPrSharedPreference preference = new ACNWISPrSharedPreference(context());

			// The phone book page comes first, paired with the phone book's content key.
			ACNCheckingPage page = preference.getPreferredCheckingPage("Cafe");
			assertEquals(URI.create("http://pb.example/check"), page.getCheckingPageURI());
			assertEquals(RoamingTestSupport.CONTENT_KEY, page.getCheckingPageContentKey());

			// Each reverse swaps the order for that SSID and returns true.
			assertTrue(preference.reverseCheckUrlPriority("Cafe"));
			page = preference.getPreferredCheckingPage("Cafe");
			assertEquals(URI.create("http://config.example/check"), page.getCheckingPageURI());
			assertEquals("config key", page.getCheckingPageContentKey());

			assertTrue(preference.reverseCheckUrlPriority("Cafe"));
			assertEquals(URI.create("http://pb.example/check"), preference.getPreferredCheckingPage("Cafe").getCheckingPageURI());
			// An SSID without a phone book row gets the config page.
			assertEquals(URI.create("http://config.example/check"), preference.getPreferredCheckingPage("Elsewhere").getCheckingPageURI());
		} finally {
			sdk.moduleRelease();
		}
	}
}
