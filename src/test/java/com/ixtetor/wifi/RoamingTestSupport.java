package com.ixtetor.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixtetor.wifi.roaming.IxtetorRoaming;
import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.roamingimpl.IxtetorRoamingImpl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the tests share: a fresh SDK, and the config and phone book data they write. */
public final class RoamingTestSupport {
	public static final String CONTENT_KEY = "Internet reachable";

	private RoamingTestSupport() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The SDK as a new process finds it: no options set, not initialised. */
	public static IxtetorRoaming freshSdk() throws Exception {
		// The singleton is reset by reflection, so renaming this field in IxtetorRoamingImpl makes
		// every test fail here with NoSuchFieldException.
		Field instance = IxtetorRoamingImpl.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return IxtetorWifiRoaming.sharedInstance();
	}

	/** Writes Config rows at the default path: LogLevel and LoginTimeout, then key/value pairs (a null value removes the key). */
	public static void writeConfig(String... keyValues) {
		writeConfig(context().getDatabasePath("roamingcfg.dat"), keyValues);
	}

	public static void writeConfig(File file, String... keyValues) {
		file.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Config (Key TEXT PRIMARY KEY, Value TEXT)");
			// The defaults go in before the caller's pairs, so a pair can override a default or,
			// with a null value, delete it.
			put(db, "LogLevel", "DEBUG");
			put(db, "LoginTimeout", "10");
			put(db, "UpgradeURL", "");
			// Arguments are read as key/value pairs; an odd count throws
			// ArrayIndexOutOfBoundsException on the last key.
			for (int i = 0; i < keyValues.length; i += 2) {
				if (keyValues[i + 1] == null) {
					db.delete("Config", "Key = ?", new String[] { keyValues[i] });
				} else {
					put(db, keyValues[i], keyValues[i + 1]);
				}
			}
		}
	}

	private static void put(SQLiteDatabase db, String key, String value) {
		ContentValues row = new ContentValues();
		row.put("Key", key);
		row.put("Value", value);
		// Key is the primary key, so writing a key twice, or rewriting an existing file, replaces
		// the row instead of failing.
		db.insertWithOnConflict("Config", null, row, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A phone book row; the user agent is "UA-" + the SSID. */
	public static ContentValues hotspot(String ssid, String operator, String country, int priority, String checkingPage) {
		ContentValues row = new ContentValues();
		row.put("SSID", ssid);
		row.put("CustomerName", operator);
		row.put("FullName", operator + " Ltd");
		row.put("CountryName", country);
		row.put("RetailRate", 5);
		row.put("WepKey", "");
		row.put("RoamingPriority", priority);
		row.put("AuthType", "WISPr");
		row.put("CheckingPage", checkingPage);
		row.put("CheckingPageContent", CONTENT_KEY);
		row.put("UserAgent", "UA-" + ssid);
		return row;
	}

	/** Writes the rows into the phone book file, giving it the shipped schema first if it has none. */
	public static void writePhoneBook(File file, String version, ContentValues... rows) throws Exception {
		file.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			// The schema is loaded only when PhoneBook is missing, so a second call on the same
			// file adds rows and keeps the tables.
			if (!hasTable(db, "PhoneBook")) {
				try (InputStream in = RoamingTestSupport.class.getResourceAsStream("/roamingpb.sql")) {
					// Whole-line "--" comments are removed before splitting on ";", so a semicolon
					// in such a comment does not cut a statement. A semicolon inside a string
					// literal still would.
					for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
						if (!statement.isBlank()) {
							db.execSQL(statement);
						}
					}
				}
			}
			// A null version leaves the Version row as the schema script set it.
			if (version != null) {
				db.execSQL("UPDATE PbInfo SET Value = ? WHERE Key = 'Version'", new Object[] { version });
			}
			for (ContentValues row : rows) {
				db.insertWithOnConflict("PhoneBook", null, row, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}

	public static File phoneBookFile() {
		return context().getDatabasePath("roamingpb.dat");
	}

	private static boolean hasTable(SQLiteDatabase db, String table) {
		try (android.database.Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { table })) {
			// True only if sqlite_master has at least one matching table row.
			return cursor.moveToFirst();
		}
	}

	/** Sets the SSID of the Wi-Fi network that the device is connected to. */
	public static void connectTo(String ssid) {
		WifiManager wifiManager = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(ssid);
		shadowOf(wifiManager).setConnectionInfo(wifiInfo);
	}
}
