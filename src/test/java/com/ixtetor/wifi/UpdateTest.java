/*
 * Exercises the SDK's module update against a stub update server. setUp points UpgradeURL at the
 * server, resets and initialises the SDK, seeds phone book version 4 holding only Old, and starts
 * collecting three update broadcast actions. Tests offer modules, then start either a background
 * check with notifyNetworkState or a blocking one with upgrade(), and wait for broadcasts or for
 * the installed versions to change. Broadcasts reach the list only when the main looper is idled,
 * which await does on each poll.
 */
package com.ixtetor.wifi;

import static com.ixtetor.wifi.RoamingTestSupport.context;
import static com.ixtetor.wifi.RoamingTestSupport.hotspot;
import static com.ixtetor.wifi.RoamingTestSupport.phoneBookFile;
import static com.ixtetor.wifi.RoamingTestSupport.writeConfig;
import static com.ixtetor.wifi.RoamingTestSupport.writePhoneBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixtetor.wifi.roaming.IxtetorRoaming;
import com.ixtetor.wifi.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String UPDATE_FOUND = "com.ixtetor.wifi.roaming.action.UPDATE_FOUND";
	private static final String DOWNLOAD_UPDATE_FAILED = "com.ixtetor.wifi.roaming.action.DOWNLOAD_UPDATE_FAILED";
	private static final String UPDATE_FAILED = "com.ixtetor.wifi.roaming.action.UPDATE_FAILED";

	private UpdateServer server;
	private IxtetorRoaming sdk;
	/**
	 * Drained by awaitBroadcast, whose iteration has to hold the list's own lock, as
	 * synchronizedList requires.
	 */
	private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());

	@Before
	public void setUp() throws Exception {
		server = new UpdateServer();
		// This pair overrides the empty UpgradeURL row that writeConfig always writes, so update
		// checks go to the stub server.
		writeConfig("UpgradeURL", server.url("/modules"));
		sdk = RoamingTestSupport.freshSdk();
		sdk.moduleInit(context());
		writePhoneBook(phoneBookFile(), "4", hotspot("Old", "OpA", "Japan", 1, "http://check.example/"));

		IntentFilter filter = new IntentFilter(UPDATE_FOUND);
		filter.addAction(DOWNLOAD_UPDATE_FAILED);
		filter.addAction(UPDATE_FAILED);
		context().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		server.release();
		sdk.moduleRelease();
		server.close();
	}

	/**
	 * setModule offers the module and putFile supplies its bytes; missingFileGivesDownloadFailed
	 * calls setModule alone to get a failed download.
	 */
	private void serve(String name, String version, byte[] content) {
		server.setModule(name, version);
		server.putFile(name, version, content);
	}

	/**
	 * Makes a real phone book database: phoneBook("5", "New") writes served-5.dat with Version 5
	 * and one OpB row for New at priority 2, and returns its bytes for the server to send.
	 */
	private byte[] phoneBook(String version, String ssid) throws Exception {
		File file = new File(context().getCacheDir(), "served-" + version + ".dat");
		writePhoneBook(file, version, hotspot(ssid, "OpB", "France", 2, "http://check.example/"));
		return Files.readAllBytes(file.toPath());
	}

	/** Waits up to 10 s for the condition, delivering the broadcasts sent meanwhile. */
	private void await(Callable<Boolean> condition) throws Exception {
		// 200 polls of 50 ms give the 10 s limit; idling first delivers pending broadcasts before
		// the condition is checked.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a broadcast of the action; the update thread may send its own before UPDATE_FOUND. */
	private Intent awaitBroadcast(String action) throws Exception {
		Intent[] received = new Intent[1];
		await(() -> {
			synchronized (broadcasts) {
				for (Intent intent : broadcasts) {
					if (action.equals(intent.getAction())) {
						received[0] = intent;
					}
				}
				// With no match, received[0] stays null and remove(null) finds nothing, so polling
				// goes on; a match is removed, so each wait consumes one broadcast.
				return broadcasts.remove(received[0]);
			}
		});
		return received[0];
	}

	@Test
	public void networkStateFindsAndInstallsUpdates() throws Exception {
		serve("PhoneBook", "5", phoneBook("5", "New"));
		serve("RoamingSDK", "2.1", "new sdk".getBytes());
		sdk.notifyNetworkState(1, 1, true);

		Intent found = awaitBroadcast(UPDATE_FOUND);
		// Copying into a TreeMap sorts the keys, so the string does not depend on which Map type
		// the SDK put in the extra.
		assertEquals("{PhoneBook=5, RoamingSDK=2.1}", new java.util.TreeMap<>(
				(java.util.Map<?, ?>) found.getSerializableExtra("com.ixtetor.wifi.roaming.extra.UPDATE_MODULES_INFO")).toString());
		await(() -> "2.1".equals(sdk.getSDKInfo().getVersion()));
		// Only New remains, so the served file replaced the old phone book instead of adding rows
		// to it.
		assertEquals(Collections.singletonList("New"), sdk.getSupportedSSID());
		assertEquals("5", sdk.getPhoneBookInfo().getVersion());
		assertTrue(sdk.getPhoneBookInfo().getLastUpdateTime() > 0);
		assertEquals("new sdk", new String(Files.readAllBytes(context().getFileStreamPath("roamingimpl.jar").toPath())));

		// Both versions are now current, so nothing may be sent; the empty list also shows that no
		// broadcast besides the consumed UPDATE_FOUND arrived during the test.
		sdk.notifyNetworkState(1, 1, true);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void missingFileGivesDownloadFailed() throws Exception {
		server.setModule("PhoneBook", "6");
		sdk.notifyNetworkState(0, 1, true);

		awaitBroadcast(UPDATE_FOUND);
		Intent failed = awaitBroadcast(DOWNLOAD_UPDATE_FAILED);
		assertEquals("PhoneBook", failed.getStringExtra("com.ixtetor.wifi.roaming.extra.MODULE_NAME"));
		assertEquals("6", failed.getStringExtra("com.ixtetor.wifi.roaming.extra.MODULE_VERSION"));
	}

	@Test
	public void phoneBookThatIsNoDatabaseIsRefused() throws Exception {
		serve("PhoneBook", "6", "this is not a database, only some text in a file".getBytes());
		sdk.notifyNetworkState(1, 1, true);

		awaitBroadcast(UPDATE_FOUND);
		Intent failed = awaitBroadcast(UPDATE_FAILED);
		assertEquals("6", failed.getStringExtra("com.ixtetor.wifi.roaming.extra.MODULE_VERSION"));
		// The refused file leaves the version 4 phone book in use, and a direct upgrade() still
		// fails while the same file is offered.
		assertEquals(Collections.singletonList("Old"), sdk.getSupportedSSID());
		assertEquals("4", sdk.getPhoneBookInfo().getVersion());
		assertEquals(1000, sdk.upgrade());
	}

	@Test
	public void upgradeInstallsWithoutBroadcasts() throws Exception {
		serve("PhoneBook", "5", phoneBook("5", "New"));
		assertEquals(0, sdk.upgrade());
		assertEquals(Collections.singletonList("New"), sdk.getSupportedSSID());

		serve("PhoneBook", "6", phoneBook("6", "Newer"));
		// A false third argument still installs version 6 in the background but sends none of the
		// broadcasts.
		sdk.notifyNetworkState(1, 1, false);
		await(() -> sdk.getSupportedSSID().contains("Newer"));
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void upgradeFailsWhenTheModuleListCannotBeFetched() throws Exception {
		// With no modules served the check succeeds; once the server is closed the module list
		// cannot be fetched.
		assertEquals(0, sdk.upgrade());
		server.close();
		assertEquals(1000, sdk.upgrade());
	}

	@Test
	public void disconnectStopsTheUpgradeBeforeTheNextDownload() throws Exception {
		serve("PhoneBook", "5", phoneBook("5", "New"));
		serve("RoamingSDK", "2.1", "new sdk".getBytes());
		server.hold();
		sdk.notifyNetworkState(1, 1, true);
		awaitBroadcast(UPDATE_FOUND);

		// A second argument of 2 after UPDATE_FOUND stops the update: the phone book is still
		// installed afterwards, but the SDK is not.
		sdk.notifyNetworkState(1, 2, true);
		server.release();
		await(() -> sdk.getSupportedSSID().contains("New"));
		// The pause gives the SDK time to be installed if the stop had not worked, before its
		// version and file are checked.
		Thread.sleep(500);
		assertEquals("2.0", sdk.getSDKInfo().getVersion());
		assertFalse(context().getFileStreamPath("roamingimpl.jar").exists());
	}

	@Test
	public void invalidNetworkIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> sdk.notifyNetworkState(4, 1, true));
		assertThrows(IllegalArgumentException.class, () -> sdk.notifyNetworkState(1, 3, true));
	}
}
