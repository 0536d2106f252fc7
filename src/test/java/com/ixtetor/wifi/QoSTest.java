/*
 * Robolectric tests of QoS recording, where a hotspot gateway stub accepts alice's login and a QoS
 * server stub collects uploaded records. They check that login and logoff each leave a record,
 * that records wait through a failing upload, and that QoSEnabled false records nothing.
 */
package com.ixtetor.wifi;

import static com.ixtetor.wifi.RoamingTestSupport.context;
import static com.ixtetor.wifi.RoamingTestSupport.hotspot;
import static com.ixtetor.wifi.RoamingTestSupport.phoneBookFile;
import static com.ixtetor.wifi.RoamingTestSupport.writeConfig;
import static com.ixtetor.wifi.RoamingTestSupport.writePhoneBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtetor.wifi.roaming.IxtetorRoaming;
import com.ixtetor.wifi.stubs.HotspotGateway;
import com.ixtetor.wifi.stubs.QoSServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QoSTest {
	private HotspotGateway gateway;
	private QoSServer qosServer;
	private IxtetorRoaming sdk;

	@Before
	public void setUp() throws Exception {
		gateway = new HotspotGateway();
		gateway.addAccount("alice", "secret");
		qosServer = new QoSServer();
		sdk = RoamingTestSupport.freshSdk();
	}

	@After
	public void tearDown() {
		sdk.moduleRelease();
		gateway.close();
		qosServer.close();
	}

	/**
	 * The config is written before moduleInit so that init sees the QoS switch and upload URL; the
	 * phone book then maps SSID Cafe to the gateway's /check URL.
	 */
	private void start(String qosEnabled) throws Exception {
		writeConfig("QoSEnabled", qosEnabled, "QoSURL", qosServer.url("/qos"));
		sdk.moduleInit(context());
		writePhoneBook(phoneBookFile(), null, hotspot("Cafe", "OpA", "Japan", 1, gateway.url("/check")));
	}

	private static void assertRecord(JSONObject record, String type, int resultCode) throws Exception {
		assertEquals(type, record.getString("type"));
		assertEquals("Cafe", record.getString("ssid"));
		assertEquals("alice", record.getString("userName"));
		assertEquals(resultCode, record.getInt("resultCode"));
	}

	@Test
	public void loginAndLogoffAreRecordedAndUploaded() throws Exception {
		start("true");
		long before = System.currentTimeMillis();
		assertEquals(0, sdk.login("Cafe", "alice", "secret"));
		assertEquals(0, sdk.logoff());

		sdk.uploadQoS();
		List<JSONObject> records = qosServer.getRecords();
		assertEquals(2, records.size());
		assertRecord(records.get(0), "login", 0);
		// attemptTime is a millisecond timestamp no earlier than the test start, and a successful
		// login is recorded with exceptionInfo "No Exception".
		assertTrue(records.get(0).getLong("attemptTime") >= before);
		assertEquals("No Exception", records.get(0).getString("exceptionInfo"));
		assertRecord(records.get(1), "logoff", 0);
		// The logoff record's connectedTime can't precede the login attempt it follows.
		assertTrue(records.get(1).getLong("connectedTime") >= records.get(0).getLong("attemptTime"));

		// A second upload adds nothing, so records already accepted by the server are not sent
		// again.
		sdk.uploadQoS();
		assertEquals(2, qosServer.getRecords().size());
	}

	@Test
	public void recordsStayWhenTheServerFails() throws Exception {
		start("true");
		// A wrong password makes the gateway refuse the login, giving 1000, and this failed
		// attempt is still recorded.
		assertEquals(1000, sdk.login("Cafe", "alice", "wrong"));
		qosServer.setFailing(true);
		// While the server fails, the upload delivers nothing, yet the record is kept and arrives
		// on the next upload.
		sdk.uploadQoS();
		assertTrue(qosServer.getRecords().isEmpty());

		qosServer.setFailing(false);
		sdk.uploadQoS();
		assertEquals(1, qosServer.getRecords().size());
		assertRecord(qosServer.getRecords().get(0), "login", 1000);
	}

	@Test
	public void nothingIsRecordedWhenDisabled() throws Exception {
		start("false");
		assertEquals(0, sdk.login("Cafe", "alice", "secret"));
		assertEquals(0, sdk.logoff());
		sdk.uploadQoS();
		assertTrue(qosServer.getRecords().isEmpty());
	}
}
