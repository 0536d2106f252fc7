/*
 * Robolectric tests of the SDK's public calls on a fresh instance whose config names customer
 * Acme. They cover logging to a file until release, refusal of a config without UpgradeURL,
 * options set before init, phone book and SDK info, and the SDK log. They also cover hotspot
 * lookups and selection, PEAP network setup, URLSplit parsing, and the guard on each call made
 * before moduleInit.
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

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import com.ixtetor.wifi.roaming.IxtetorHotspotInfo;
import com.ixtetor.wifi.roaming.IxtetorLogLevel;
import com.ixtetor.wifi.roaming.IxtetorOption;
import com.ixtetor.wifi.roaming.IxtetorPhoneBookInfo;
import com.ixtetor.wifi.roaming.IxtetorRoaming;
import com.ixtetor.wifi.roaming.IxtetorSDKInfo;
import com.ixtetor.wifi.roaming.IxtetorUninitializedException;
import com.ixtetor.wifi.wispr.net.URLSplit;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoamingSdkTest {
	private IxtetorRoaming sdk;

	@Before
	public void setUp() throws Exception {
		sdk = RoamingTestSupport.freshSdk();
		// Tests that need other config keys call writeConfig again before moduleInit.
		writeConfig("CustomerName", "Acme");
	}

	@After
	public void tearDown() {
		// Only an initialized SDK is released; a test that never inits, or whose init fails,
		// leaves getContext null.
		if (sdk.getContext() != null) {
			sdk.moduleRelease();
		}
	}

	private String readLog() throws Exception {
		// roaming.log in the application's files directory is where the log goes when no log path
		// option is set.
		return new String(Files.readAllBytes(new File(context().getFilesDir(), "roaming.log").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void moduleInitLogsToTheFileUntilRelease() throws Exception {
		assertEquals(0, sdk.moduleInit(context()));
		sdk.getHotspotInfo("Cafe");
		// The line carries the level and tag as ACNLogLayout formats them, so the default level
		// lets DEBUG through.
		assertTrue(readLog().contains("DEBUG IxtetorRoamingImpl: Client application call getHotspotInfo with SSID: Cafe"));

		assertEquals(0, sdk.moduleRelease());
		// After moduleRelease the SDK behaves as it did before init.
		assertThrows(IxtetorUninitializedException.class, () -> sdk.getHotspotInfo("Cafe"));
	}

	@Test
	public void configWithoutUpgradeUrlIsRefused() {
		writeConfig("UpgradeURL", null);
		// Without an UpgradeURL, moduleInit throws instead of returning a code, and no context is
		// kept.
		IxtetorUninitializedException e = assertThrows(IxtetorUninitializedException.class, () -> sdk.moduleInit(context()));
		assertEquals("invalid config db", e.getMessage());
		assertNull(sdk.getContext());
	}

	@Test
	public void optionsSetBeforeInitAreUsed() throws Exception {
		File dir = new File(context().getFilesDir(), "custom");
		File logFile = new File(dir, "sdk.log");
		File pbFile = new File(dir, "pb.dat");
		File cfgFile = new File(dir, "cfg.dat");
		// This config names a different customer, so "Custom Config" in the log proves the config
		// path option was used.
		writeConfig(cfgFile, "CustomerName", "Custom Config");
		dir.mkdirs();

		assertEquals(0, sdk.setOption(IxtetorOption.IXTETOR_OPTIOIN_LOG_FILE_PATH, logFile.getPath()));
		assertEquals(0, sdk.setOption(IxtetorOption.IXTETOR_OPTION_PB_FILE_PATH, pbFile.getPath()));
		assertEquals(0, sdk.setOption(IxtetorOption.IXTETOR_OPTION_CFG_FILE_PATH, cfgFile.getPath()));
		assertEquals(0, sdk.setOption(IxtetorOption.IXTETOR_OPTION_LOG_LEVEL, IxtetorLogLevel.LOG_LEVEL_WARN));
		assertEquals(0, sdk.setOption(IxtetorOption.IXTETOR_OPTION_LOGIN_TIMEOUT, 5));
		assertEquals(0, sdk.setOption(IxtetorOption.IXTETOR_OPTION_ENABLE_CONSOLE_LOG, true));
		// Values of the wrong type give 1012, a plain int for the log level among them; a negative
		// timeout gives 1013 and a null path 1028. The path and level checks below find the valid
		// values set above still in force.
		assertEquals(1012, sdk.setOption(IxtetorOption.IXTETOR_OPTION_LOG_LEVEL, true));
		assertEquals(1012, sdk.setOption(IxtetorOption.IXTETOR_OPTION_LOGIN_TIMEOUT, "5"));
		assertEquals(1012, sdk.setOption(IxtetorOption.IXTETOR_OPTION_PB_FILE_PATH, IxtetorLogLevel.LOG_LEVEL_INFO));
		assertEquals(1012, sdk.setOption(IxtetorOption.IXTETOR_OPTION_LOG_LEVEL, 5));
		assertEquals(1013, sdk.setOption(IxtetorOption.IXTETOR_OPTION_LOGIN_TIMEOUT, -1));
		assertEquals(1028, sdk.setOption(IxtetorOption.IXTETOR_OPTION_PB_FILE_PATH, (String) null));

		assertEquals(0, sdk.moduleInit(context()));
		// The phone book is written after moduleInit to the optional path, yet getPhoneBookInfo
		// reports its version 9 from it.
		writePhoneBook(pbFile, "9");

		assertEquals(pbFile.getPath(), sdk.getPhoneBookInfo().getFullFilePath());
		assertEquals("9", sdk.getPhoneBookInfo().getVersion());
		sdk.getHotspotInfo("Cafe");
		String log = IOUtils.toString(sdk.getSDKLog(), StandardCharsets.UTF_8);
		assertTrue(logFile.exists());
		// At WARN the DEBUG line of getHotspotInfo is filtered out, while the app information
		// appended to the log still shows the custom customer name.
		assertFalse(log.contains("getHotspotInfo"));
		assertTrue(log.contains("Customer Name: Custom Config"));
	}

	@Test
	public void disabledLogWritesNoFile() {
		// With the log turned off before init, no roaming.log appears even after a call that would
		// log.
		assertEquals(0, sdk.setOption(IxtetorOption.IXTETOR_OPTIOIN_ENABLE_LOG, false));
		assertEquals(0, sdk.moduleInit(context()));
		sdk.getHotspotInfo("Cafe");
		assertFalse(new File(context().getFilesDir(), "roaming.log").exists());
	}

	@Test
	public void phoneBookAndSdkInfo() throws Exception {
		sdk.moduleInit(context());
		writePhoneBook(phoneBookFile(), "7");

		IxtetorPhoneBookInfo pbInfo = sdk.getPhoneBookInfo();
		// The default phone book file is roamingpb.dat, and its last update time is expected to be
		// 0.
		assertEquals("roamingpb.dat", pbInfo.getFileName());
		assertEquals(phoneBookFile().getAbsolutePath(), pbInfo.getFullFilePath());
		assertEquals("7", pbInfo.getVersion());
		assertEquals(0, pbInfo.getLastUpdateTime());

		IxtetorSDKInfo sdkInfo = sdk.getSDKInfo();
		// SDK info describes roamingimpl.jar in the files directory, the file ACNUpdateManager
		// writes an SDK update to; its last update time is a local midnight in milliseconds.
		assertEquals("roamingimpl.jar", sdkInfo.getFileName());
		assertEquals(context().getFileStreamPath("roamingimpl.jar").getAbsolutePath(), sdkInfo.getFullFilePath());
		assertEquals("2.0", sdkInfo.getVersion());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2013-03-20").getTime(), sdkInfo.getLastUpdateTime());
	}

	@Test
	public void sdkLogHoldsTheLogAndTheAppInformation() throws Exception {
		sdk.moduleInit(context());
		sdk.getHotspotInfo("Cafe");

		String log = IOUtils.toString(sdk.getSDKLog(), StandardCharsets.UTF_8);
		assertTrue(log.contains("Client application call getHotspotInfo with SSID: Cafe"));
		// getSDKLog streams the log followed by the app information, one "Name: value" line each;
		// with no phone book written, the version reads 0.
		assertTrue(log.contains("\nCustomer Name: Acme\n"));
		assertTrue(log.contains("\nSDK Version: 2.0\nPhone Book Version: 0"));

		String logFile = sdk.getLogFile();
		// The file named by getLogFile ends with the phone book version line, with no newline
		// after it.
		assertTrue(new String(Files.readAllBytes(new File(logFile).toPath()), StandardCharsets.UTF_8).endsWith("Phone Book Version: 0"));
	}

	@Test
	public void hotspotLookUps() throws Exception {
		sdk.moduleInit(context());
		// Three hotspots: Alpha with priority 2, Beta with 1 and Gamma with 3, and Japan used
		// twice.
		writePhoneBook(phoneBookFile(), null, hotspot("Alpha", "OpA", "Japan", 2, "http://check.example/"),
				hotspot("Beta", "OpB", "Japan", 1, "http://check.example/"), hotspot("Gamma", "OpA", "France", 3, "http://check.example/"));

		IxtetorHotspotInfo alpha = sdk.getHotspotInfo("Alpha");
		assertEquals("Alpha", alpha.getSSID());
		assertEquals("OpA", alpha.getOperatorName());
		assertEquals("Japan", alpha.getCountryName());
		assertEquals(2, alpha.getPriority());
		assertEquals(5, alpha.getRate());
		assertNull(sdk.getHotspotInfo("Unknown"));

		assertEquals(new HashSet<>(Arrays.asList("Japan", "France")), new HashSet<>(sdk.getRegionList()));
		// The region list holds Japan once, so duplicates are removed.
		assertEquals(2, sdk.getRegionList().size());
		assertEquals(new HashSet<>(Arrays.asList("OpA", "OpB")), new HashSet<>(sdk.getOperatorList()));
		assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta", "Gamma")), new HashSet<>(sdk.getSupportedSSID()));
		assertEquals(new HashSet<>(Arrays.asList("Alpha", "Gamma")), ssids(sdk.getHotspotInfoByOperatorName("OpA")));
		assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta")), ssids(sdk.getHotspotInfoByRegionName("Japan")));
		// An empty region name matches no hotspot.
		assertTrue(sdk.getHotspotInfoByRegionName("").isEmpty());

		// Alpha and Beta share -50 dBm, so the lower priority value picks Beta; Unknown is
		// strongest at -40 but is absent from the phone book and is not chosen.
		IxtetorHotspotInfo best = sdk.selectHotspotInfo(scan("Alpha", -50, "Beta", -50, "Unknown", -40));
		assertEquals("Beta", best.getSSID());
		// The chosen entry comes back filled from the phone book, full operator name included.
		assertEquals("OpB Ltd", best.getOperatorFullName());
		// An empty scan selects nothing.
		assertNull(sdk.selectHotspotInfo(new ArrayList<IxtetorHotspotInfo>()));
	}

	/**
	 * Alpha has priority 2 and Beta 1, so Beta wins unless the signal decides.
	 */
	@Test
	public void selectionPrefersSignalThenLowerPriority() throws Exception {
		sdk.moduleInit(context());
		writePhoneBook(phoneBookFile(), null, hotspot("Alpha", "OpA", "Japan", 2, "http://check.example/"),
				hotspot("Beta", "OpB", "Japan", 1, "http://check.example/"));

		// a usable signal (level 2 and up) wins over a weak one, whatever the priority
		assertEquals("Alpha", sdk.selectHotspotInfo(scan("Alpha", -50, "Beta", -95)).getSSID());
		// both usable but unequal: the lower priority value
		assertEquals("Beta", sdk.selectHotspotInfo(scan("Alpha", -50, "Beta", -70)).getSSID());
		// both weak but unequal: the lower priority value
		assertEquals("Beta", sdk.selectHotspotInfo(scan("Alpha", -80, "Beta", -99)).getSSID());
	}

	/**
	 * Arguments come in pairs, an SSID String then an Integer RSSI; other types fail the casts.
	 */
	private static List<IxtetorHotspotInfo> scan(Object... ssidsAndRssi) {
		List<IxtetorHotspotInfo> hotspots = new ArrayList<>();
		for (int i = 0; i < ssidsAndRssi.length; i += 2) {
			IxtetorHotspotInfo hotspot = new IxtetorHotspotInfo();
			hotspot.setSSID((String) ssidsAndRssi[i]);
			hotspot.setRSSI((Integer) ssidsAndRssi[i + 1]);
			hotspots.add(hotspot);
		}
		return hotspots;
	}

	/**
	 * A set lets comparisons ignore order and duplicates.
	 */
	private static HashSet<String> ssids(List<IxtetorHotspotInfo> hotspots) {
		HashSet<String> ssids = new HashSet<>();
		for (IxtetorHotspotInfo hotspot : hotspots) {
			ssids.add(hotspot.getSSID());
		}
		return ssids;
	}

	@Test
	public void configPeapAddsTheNetwork() {
		sdk.moduleInit(context());
		// configPEAP returns the id of the added network, 0 or above.
		int networkId = sdk.configPEAP("Corp", "alice", "secret");
		assertTrue(networkId >= 0);

		WifiManager wifiManager = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration config = null;
		// The network is found by that id among the configured ones.
		for (WifiConfiguration candidate : wifiManager.getConfiguredNetworks()) {
			if (candidate.networkId == networkId) {
				config = candidate;
			}
		}
		// The SSID is stored in double quotes, with WPA-EAP key management, PEAP outside, MSCHAPV2
		// inside and the user name as identity.
		assertEquals("\"Corp\"", config.SSID);
		assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
		assertEquals(WifiEnterpriseConfig.Eap.PEAP, config.enterpriseConfig.getEapMethod());
		assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, config.enterpriseConfig.getPhase2Method());
		assertEquals("alice", config.enterpriseConfig.getIdentity());
		// An empty password gives -1.
		assertEquals(-1, sdk.configPEAP("Corp", "alice", ""));
	}

	@Test
	public void urlSplitParsesALoginUrl() {
		// The query is split at each ampersand and then at the first equals sign, so "a=b=c" gives
		// a the value "b=c", and the bare "flag" maps to an empty string.
		URLSplit split = new URLSplit("http://portal.example:7400/hotspot/login.html?uamip=10.1.0.1&uamport=3990&a=b=c&flag");
		assertEquals("portal.example", split.getServer());
		assertEquals(7400, split.getPort());
		assertEquals("/hotspot/login.html", split.getFile());
		assertEquals("http", split.getProtocol());
		assertEquals("uamip=10.1.0.1&uamport=3990&a=b=c&flag", split.getQueryString());
		assertEquals("10.1.0.1", split.getParameters().get("uamip"));
		assertEquals("3990", split.getParameters().get("uamport"));
		assertEquals("b=c", split.getParameters().get("a"));
		assertEquals("", split.getParameters().get("flag"));
		// With no port in the URL, http gives 80.
		assertEquals(80, new URLSplit("http://portal.example/").getPort());
	}

	@Test
	public void callsBeforeInitThrow() {
		// Each call in the list, queries and network actions alike, must throw
		// IxtetorUninitializedException before moduleInit.
		List<ThrowingRunnable> calls = Arrays.asList(() -> sdk.getPhoneBookInfo(), () -> sdk.getSDKLog(), () -> sdk.getLogFile(),
				() -> sdk.getHotspotInfo("A"), () -> sdk.selectHotspotInfo(new ArrayList<IxtetorHotspotInfo>()),
				() -> sdk.getRegionList(), () -> sdk.getOperatorList(), () -> sdk.getSupportedSSID(),
				() -> sdk.getHotspotInfoByOperatorName("OpA"), () -> sdk.getHotspotInfoByRegionName("Japan"),
				() -> sdk.activate("A", new URI("http://portal.example/"), 5, null, 1), () -> sdk.login("A", "u", "p"),
				() -> sdk.logoff(), () -> sdk.loginAbort(), () -> sdk.notifyNetworkState(1, 1, true), () -> sdk.upgrade(),
				() -> sdk.configPEAP("A", "u", "p"));
		for (ThrowingRunnable call : calls) {
			assertThrows(IxtetorUninitializedException.class, call);
		}
	}
}
