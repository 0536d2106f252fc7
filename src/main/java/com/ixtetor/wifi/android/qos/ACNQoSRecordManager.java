/*
 * Keeps QoS records as the text of one JSON array in qosrecords.json, under the private files of
 * the context that IxtetorWifiRoaming holds. addRecord reads the whole file, appends and rewrites
 * it. upload reads it, POSTs it and deletes it. Both are synchronized on the single instance, so
 * an append cannot fall between an upload's read and its delete.
 */
package com.ixtetor.wifi.android.qos;

import com.ixtetor.wifi.database.ACNConfigDb;
import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.utility.ACNLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the QoS records in the application's private files until upload() hands them, as one JSON
 * array, to the QoS server (Config key QoSURL).
 */
public class ACNQoSRecordManager {
	private static final String TAG = ACNQoSRecordManager.class.getSimpleName();
	private static final String RECORD_FILE_NAME = "qosrecords.json";
	/**
	 * 20000 ms, that is 20 s, used for both the connect and the read timeouts.
	 */
	private static final int TIMEOUT_MILLI_SEC = 20000;

	private static final ACNQoSRecordManager instance = new ACNQoSRecordManager();

	private ACNQoSRecordManager() {
	}

	public static ACNQoSRecordManager getInstance() {
		return instance;
	}

	/**
	 * An IO or JSON failure logs and loses this record. A file that no longer parses makes
	 * readRecords throw, so every later add fails in the same way.
	 */
	public synchronized void addRecord(JSONObject record) {
		try {
			JSONArray records = readRecords();
			records.put(record);
			FileUtils.writeStringToFile(getRecordFile(), records.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			ACNLog.e(TAG, "Failed to keep QoS record: " + e);
		} catch (JSONException e) {
			ACNLog.e(TAG, "Failed to keep QoS record: " + e);
		}
	}

	/**
	 * POSTs the records kept; the server's HTTP 200 drops them, any other answer keeps them for
	 * the next upload.
	 */
	public synchronized void upload() throws IOException, JSONException {
		JSONArray records = readRecords();
		// With nothing stored, no connection is opened.
		if (records.length() == 0) {
			ACNLog.d(TAG, "No QoS record to upload");
			return;
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(ACNConfigDb.getInstance().getValueForKey("QoSURL")).openConnection();
		conn.setConnectTimeout(TIMEOUT_MILLI_SEC);
		conn.setReadTimeout(TIMEOUT_MILLI_SEC);
		// Output must be enabled before getOutputStream can send the body.
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		try {
			OutputStream out = conn.getOutputStream();
			out.write(records.toString().getBytes(StandardCharsets.UTF_8));
			// The body is closed before the status is read, so the whole array is sent first.
			out.close();

			int statusCode = conn.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				ACNLog.i(TAG, "Uploaded " + records.length() + " QoS records");
				// Example: a 500 answer keeps all the records, so the next upload resends them
				// together with any added since.
				getRecordFile().delete();
			} else {
				ACNLog.w(TAG, "QoS server answered " + statusCode + ", records kept");
			}
		} finally {
			// Released in finally, so the connection is freed even when writing or reading the
			// status throws.
			conn.disconnect();
		}
	}

	private JSONArray readRecords() throws IOException, JSONException {
		File file = getRecordFile();
		// A missing file reads as an empty array.
		return file.exists() ? new JSONArray(FileUtils.readFileToString(file, StandardCharsets.UTF_8)) : new JSONArray();
	}

	private File getRecordFile() {
		return IxtetorWifiRoaming.sharedInstance().getContext().getFileStreamPath(RECORD_FILE_NAME);
	}
}
