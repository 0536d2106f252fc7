/*
 * Runs login, logoff, abort, activation and the Internet check against a stub hotspot gateway
 * holding one account. setUp writes the default config and resets the SDK but leaves moduleInit to
 * start, so a test can set options first. start then writes a phone book row for Cafe with the
 * checking page the test passes, and makes Cafe the connected SSID.
 */
package com.ixtetor.wifi;

import static com.ixtetor.wifi.RoamingTestSupport.connectTo;
import static com.ixtetor.wifi.RoamingTestSupport.context;
import static com.ixtetor.wifi.RoamingTestSupport.hotspot;
import static com.ixtetor.wifi.RoamingTestSupport.phoneBookFile;
import static com.ixtetor.wifi.RoamingTestSupport.writeConfig;
import static com.ixtetor.wifi.RoamingTestSupport.writePhoneBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtetor.wifi.roaming.ACNLoginCollectedInfo;
import com.ixtetor.wifi.roaming.ActivationResponse;
import com.ixtetor.wifi.roaming.IxtetorOption;
import com.ixtetor.wifi.roaming.IxtetorRoaming;
import com.ixtetor.wifi.stubs.HotspotGateway;

import java.net.ServerSocket;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WisprLoginTest {
	private HotspotGateway gateway;
	private IxtetorRoaming sdk;

	@Before
	public void setUp() throws Exception {
		gateway = new HotspotGateway();
		gateway.addAccount("alice", "s3cret&pass");
		// Only the default rows: LogLevel DEBUG, LoginTimeout 10 and an empty UpgradeURL.
		writeConfig();
		sdk = RoamingTestSupport.freshSdk();
	}

	@After
	public void tearDown() {
		sdk.moduleRelease();
		gateway.close();
	}

	private void start(String checkingPage) throws Exception {
		sdk.moduleInit(context());
		// A null version keeps the schema's own Version row; the row's user agent becomes UA-Cafe.
		writePhoneBook(phoneBookFile(), null, hotspot("Cafe", "OpA", "Japan", 1, checkingPage));
		connectTo("Cafe");
	}

	@Test
	public void loginThenLogoff() throws Exception {
		start(gateway.url("/check"));
		assertFalse(sdk.isInternetConnectedViaWiFi());

		assertEquals(0, sdk.login("Cafe", "alice", "s3cret&pass"));
		assertEquals("alice", gateway.getLoggedInUser());
		// The gateway saw the user agent taken from the phone book row.
		assertEquals("UA-Cafe", gateway.getUserAgent());
		assertTrue(sdk.isInternetConnectedViaWiFi());

		assertEquals(0, sdk.logoff());
		assertNull(gateway.getLoggedInUser());
		assertFalse(sdk.isInternetConnectedViaWiFi());
		// A second logoff, with no session left at the gateway, gives 1024.
		assertEquals(1024, sdk.logoff());
	}

	@Test
	public void loginIsRefused() throws Exception {
		start(gateway.url("/check"));
		assertEquals(1000, sdk.login("Cafe", "alice", "wrong"));
		// Elsewhere has no phone book row and gets 1029 instead of the 1000 of a bad password.
		assertEquals(1029, sdk.login("Elsewhere", "alice", "s3cret&pass"));
		assertEquals(1000, sdk.login("Cafe", "alice", ""));
		assertNull(gateway.getLoggedInUser());
	}

	@Test
	public void loginWhileOnlineSendsNoCredentials() throws Exception {
		start(gateway.url("/check"));
		assertEquals(0, sdk.login("Cafe", "alice", "s3cret&pass"));
		// Already online, the second login returns 0 and the gateway still has alice, so mallory's
		// credentials changed nothing.
		assertEquals(0, sdk.login("Cafe", "mallory", "wrong"));
		assertEquals("alice", gateway.getLoggedInUser());
	}

	@Test
	public void pendingLoginIsPolled() throws Exception {
		start(gateway.url("/check"));
		gateway.setPending("alice");
		assertEquals(0, sdk.login("Cafe", "alice", "s3cret&pass"));
		assertEquals("alice", gateway.getLoggedInUser());
		assertEquals(0, sdk.logoff());
	}

	@Test
	public void pendingLoginRunsOutOfTime() throws Exception {
		// Set before moduleInit, the option makes the limit 1 instead of the config's 10, so a
		// gateway that stays pending ends in 1035.
		assertEquals(0, sdk.setOption(IxtetorOption.IXTETOR_OPTION_LOGIN_TIMEOUT, 1));
		start(gateway.url("/check"));
		gateway.setPending("alice");
		assertEquals(1035, sdk.login("Cafe", "alice", "s3cret&pass"));
		assertNull(gateway.getLoggedInUser());
	}

	@Test
	public void proxyNotificationIsFollowed() throws Exception {
		start(gateway.url("/check"));
		gateway.setViaProxy(true);
		assertEquals(0, sdk.login("Cafe", "alice", "s3cret&pass"));
		assertEquals("alice", gateway.getLoggedInUser());
	}

	@Test
	public void loginAbort() throws Exception {
		start(gateway.url("/check"));
		// Abort with no login gives 1024; after a login it returns 0 and the gateway session ends.
		assertEquals(1024, sdk.loginAbort());
		assertEquals(0, sdk.login("Cafe", "alice", "s3cret&pass"));
		assertEquals(0, sdk.loginAbort());
		assertNull(gateway.getLoggedInUser());
	}

	@Test
	public void activateFollowsAtMostTheRedirectsAllowed() throws Exception {
		start(gateway.url("/check"));
		ACNLoginCollectedInfo info = new ACNLoginCollectedInfo();

		// With hops=2, a limit of 3 reaches the WISPr reply with 100 and 0, while a limit of 1
		// stops early and both codes are -1.
		ActivationResponse response = sdk.activate("Cafe", new URI(gateway.url("/activate?hops=2")), 5, info, 3);
		assertEquals(100, response.getMessageType());
		assertEquals(0, response.getResponseCode());

		response = sdk.activate("Cafe", new URI(gateway.url("/activate?hops=2")), 5, info, 1);
		assertEquals(-1, response.getMessageType());
		assertEquals(-1, response.getResponseCode());
	}

	@Test
	public void unreachableCheckingPageFallsBackToTheConfigOne() throws Exception {
		int deadPort;
		// Binding port 0 and closing the socket leaves a local port with nothing listening, so the
		// phone book page cannot be reached.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		writeConfig("CheckingPage", gateway.url("/check"), "CheckingPageContent", HotspotGateway.CONTENT_KEY);
		start("http://127.0.0.1:" + deadPort + "/check");

		// The first login fails on the dead page; the second returns 0 and logs alice in, with the
		// config checking page written above as the only reachable one.
		assertEquals(1009, sdk.login("Cafe", "alice", "s3cret&pass"));
		assertEquals(0, sdk.login("Cafe", "alice", "s3cret&pass"));
		assertEquals("alice", gateway.getLoggedInUser());
	}

	@Test
	public void nrtAirportCheckFollowsTheGatewayRedirects() throws Exception {
		start(gateway.url("/check"));
		connectTo("NRT-AIRPORT");
		String checkingPage = gateway.url("/check");
		// On NRT-AIRPORT the check fails before login; after login it passes and the gateway sees
		// the agent passed to the call.
		assertFalse(sdk.isInternetConnect(checkingPage, "UA-NRT", HotspotGateway.CONTENT_KEY, 5000));

		assertEquals(0, sdk.login("Cafe", "alice", "s3cret&pass"));
		assertTrue(sdk.isInternetConnect(checkingPage, "UA-NRT", HotspotGateway.CONTENT_KEY, 5000));
		assertEquals("UA-NRT", gateway.getUserAgent());
		// The check still passes once the SSID is back to Cafe.
		connectTo("Cafe");
		assertTrue(sdk.isInternetConnect(checkingPage, "UA-NRT", HotspotGateway.CONTENT_KEY, 5000));
	}

	@Test
	public void nrtAirportCheckFollowsAQuotedRefreshUrl() throws Exception {
		start(gateway.url("/check"));
		assertEquals(0, sdk.login("Cafe", "alice", "s3cret&pass"));
		connectTo("NRT-AIRPORT");
		assertTrue(sdk.isInternetConnect(gateway.url("/refresh"), "UA-NRT", HotspotGateway.CONTENT_KEY, 5000));
	}
}
