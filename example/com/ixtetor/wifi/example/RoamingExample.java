/*
 * Runs the SDK once, end to end, under Robolectric. The three servers are opened in one
 * try-with-resources, so they stay up for every SDK call and close when the run ends. The operator
 * side comes first: an account on the gateway, and a one-hotspot phone book served as module
 * PhoneBook version "1". Next come the config and the current SSID, then moduleInit. A
 * network-state notice follows, then a wait for the supported-SSID list. Selection, login, logoff,
 * QoS upload, log reading and release each print their result.
 */
package com.ixtetor.wifi.example;

import static com.ixtetor.wifi.RoamingTestSupport.connectTo;
import static com.ixtetor.wifi.RoamingTestSupport.hotspot;
import static com.ixtetor.wifi.RoamingTestSupport.writeConfig;
import static com.ixtetor.wifi.RoamingTestSupport.writePhoneBook;

import android.content.Context;

import com.ixtetor.wifi.roaming.IxtetorHotspotInfo;
import com.ixtetor.wifi.roaming.IxtetorRoaming;
import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.stubs.HotspotGateway;
import com.ixtetor.wifi.stubs.QoSServer;
import com.ixtetor.wifi.stubs.UpdateServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK used the way a client app uses it, against the stand-ins of stubs/servers: a hotspot
 * gateway, an update server and a QoS server. Run it with: mvn -B test -Dtest=RoamingExample
 */
@RunWith(RobolectricTestRunner.class)
public class RoamingExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		try (HotspotGateway gateway = new HotspotGateway(); UpdateServer updateServer = new UpdateServer();
				QoSServer qosServer = new QoSServer()) {
			// The operator's side: an account on the hotspot, and a phone book on the update server.
			gateway.addAccount("alice@example", "secret");
			// The phone book is built as a file in the cache directory, and its bytes are then
			// served; the one hotspot's check URL points back at the gateway.
			File servedPhoneBook = new File(context.getCacheDir(), "served-phonebook.dat");
			writePhoneBook(servedPhoneBook, "1", hotspot("Cafe-WiFi", "Example Operator", "Japan", 1, gateway.url("/check")));
			// The module's version is set before its file is put under that same version "1".
			updateServer.setModule("PhoneBook", "1");
			updateServer.putFile("PhoneBook", "1", Files.readAllBytes(servedPhoneBook.toPath()));

			// The app's settings that point the SDK at the servers, and the Wi-Fi network it is on.
			writeConfig("UpgradeURL", updateServer.url("/modules"), "QoSEnabled", "true", "QoSURL", qosServer.url("/qos"));
			connectTo("Cafe-WiFi");

			IxtetorRoaming roaming = IxtetorWifiRoaming.sharedInstance();
			print("moduleInit", roaming.moduleInit(context));

			roaming.notifyNetworkState(1, 1, false);
			// Polls at most 100 times at 100 ms, so it waits about 10 s at most, and stops as soon
			// as the list is non-empty; if it stays empty, the run goes on and prints the empty
			// list.
			for (int i = 0; i < 100 && roaming.getSupportedSSID().isEmpty(); i++) {
				Thread.sleep(100);
			}
			print("phone book version", roaming.getPhoneBookInfo().getVersion());
			print("getSupportedSSID", roaming.getSupportedSSID());

			// Both scan entries have an RSSI of -60, so signal does not tell them apart; only
			// Cafe-WiFi is in the served phone book.
			List<IxtetorHotspotInfo> scan = new ArrayList<IxtetorHotspotInfo>();
			for (String ssid : new String[] { "Cafe-WiFi", "Neighbour" }) {
				IxtetorHotspotInfo seen = new IxtetorHotspotInfo();
				seen.setSSID(ssid);
				seen.setRSSI(-60);
				scan.add(seen);
			}
			IxtetorHotspotInfo best = roaming.selectHotspotInfo(scan);
			// The result is dereferenced here, so the run expects selectHotspotInfo to return a
			// hotspot.
			print("selectHotspotInfo", best.getSSID() + " of " + best.getOperatorName());

			// Uses the account added on the gateway at the start.
			print("login", roaming.login(best.getSSID(), "alice@example", "secret"));
			print("isInternetConnectedViaWiFi", roaming.isInternetConnectedViaWiFi());
			print("logoff", roaming.logoff());
			// Printed before and after logoff, so the two results can be compared.
			print("isInternetConnectedViaWiFi", roaming.isInternetConnectedViaWiFi());

			// uploadQoS returns nothing, so the server's received records are read back to see
			// what arrived.
			roaming.uploadQoS();
			print("QoS records received", qosServer.getRecords());

			BufferedReader log = new BufferedReader(new InputStreamReader(roaming.getSDKLog()));
			long lines = log.lines().count();
			print("getSDKLog", lines + " lines");
			// Released last, while the servers are still open.
			print("moduleRelease", roaming.moduleRelease());
		}
	}

	private static void print(String call, Object result) {
		System.out.println("[example] " + call + ": " + result);
	}
}
