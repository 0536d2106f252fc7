package com.ixtetor.wifi.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixtetor.wifi.roaming.data.ACNCheckingPage;
import com.ixtetor.wifi.utility.ACNLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The phone book (roamingpb.dat): the table PhoneBook, one row an SSID, the table
 * OptionalCheckingPage of further checking pages per SSID, and PbInfo(Key, Value). A file without
 * the PhoneBook table is given the empty phone book of the shipped script roamingpb.sql.
 */
public class ACNPhoneBookDb {
	private static final String TAG = ACNPhoneBookDb.class.getSimpleName();
	private static final String TABLE = "PhoneBook";
	private static final String SCRIPT = "/roamingpb.sql";

	private static ACNPhoneBookDb instance;

	/**
	 * Kept so that replace knows where to put the new file.
	 */
	private String mFilePath;
	private SQLiteDatabase mDb;

	private ACNPhoneBookDb() {
	}

	public static synchronized ACNPhoneBookDb getInstance() {
		if (instance == null) {
			instance = new ACNPhoneBookDb();
		}
		return instance;
	}

	/**
	 * Opens the phone book file, closing the one opened before.
	 */
	public synchronized void init(String filePath) {
		if (mDb != null) {
			mDb.close();
		}
		mFilePath = filePath;
		// Shares ACNConfigDb.open, so a file without a PhoneBook table gets the empty one from
		// roamingpb.sql.
		mDb = ACNConfigDb.open(filePath, TABLE, SCRIPT);
	}

	/**
	 * The first record whose field (a column of PhoneBook) has the value, or null.
	 */
	public ACNPhoneBookDbRecord getRecord(String fieldName, String fieldValue) {
		ACNPhoneBookDbRecord[] records = getRecords(fieldName, fieldValue);
		// No ORDER BY is given, so "first" means the first row SQLite returns.
		return records.length > 0 ? records[0] : null;
	}

	public synchronized ACNPhoneBookDbRecord[] getRecords(String fieldName, String fieldValue) {
		List<ACNPhoneBookDbRecord> records = new ArrayList<ACNPhoneBookDbRecord>();
		// fieldName must be a PhoneBook column name, because it goes into the SQL text as given.
		// The value is bound as a parameter.
		Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE + " WHERE " + fieldName + " = ?", new String[] { fieldValue });
		try {
			while (cursor.moveToNext()) {
				String ssid = cursor.getString(cursor.getColumnIndexOrThrow("SSID"));
				// Each row brings its SSID's optional pages, which costs one more query per row
				// under the same lock.
				records.add(new ACNPhoneBookDbRecord(cursor, getOptionalCheckingPages(ssid)));
			}
		} finally {
			cursor.close();
		}
		return records.toArray(new ACNPhoneBookDbRecord[records.size()]);
	}

	/**
	 * The distinct values of a field (a column of PhoneBook).
	 */
	public synchronized List<String> getAllValuesOfField(String fieldName) {
		List<String> values = new ArrayList<String>();
		// One entry per distinct value; a NULL column value appears once, as null.
		Cursor cursor = mDb.rawQuery("SELECT DISTINCT " + fieldName + " FROM " + TABLE, null);
		try {
			while (cursor.moveToNext()) {
				values.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return values;
	}

	public boolean isPartner(String ssid) {
		// Any SSID with a row in PhoneBook counts as a partner.
		return getRecord("SSID", ssid) != null;
	}

	public synchronized ACNPbInfo getPhoneBookInfo() {
		// PbInfo keys are looked up like Config keys, and a missing key gives null.
		ACNCheckingPage page = ACNCheckingPage.fromUrl(ACNConfigDb.getValueForKey(mDb, "PbInfo", "CheckingPage"),
				ACNConfigDb.getValueForKey(mDb, "PbInfo", "CheckingPageContent"));
		return new ACNPbInfo(ACNConfigDb.getValueForKey(mDb, "PbInfo", "Version"), page);
	}

	public String getVersion() {
		// Queries the file again on every call.
		return getPhoneBookInfo().getVersion();
	}

	/**
	 * Puts the phone book file in place of the one in use, and reads it at once. A file that does
	 * not open as a phone book is refused, and the phone book in use stays.
	 *
	 * @return true when the new phone book is in use
	 */
	public synchronized boolean replace(File newPhoneBook) {
		try {
			// Opened read-only, so checking the candidate does not change it.
			SQLiteDatabase candidate = SQLiteDatabase.openDatabase(newPhoneBook.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try {
				// A file without a PhoneBook or PbInfo table throws SQLiteException here and is
				// refused before anything is replaced.
				candidate.rawQuery("SELECT COUNT(*) FROM " + TABLE, null).close();
				ACNConfigDb.getValueForKey(candidate, "PbInfo", "Version");
			} finally {
				candidate.close();
			}
		} catch (SQLiteException e) {
			ACNLog.w(TAG, "Not a phone book: " + newPhoneBook + ": " + e);
			return false;
		}

		// The file in use is closed before it is deleted.
		mDb.close();
		File file = new File(mFilePath);
		try {
			// deleteDatabase also removes SQLite's journal and side files, so none of them stays
			// beside the new file.
			SQLiteDatabase.deleteDatabase(file);
			FileUtils.moveFile(newPhoneBook, file);
		} catch (IOException e) {
			ACNLog.e(TAG, "Failed to install phone book: " + e);
			return false;
		} finally {
			// This is in finally, so a handle is reopened even when the move fails. If the old
			// file is already gone by then, open creates an empty phone book from the script.
			mDb = ACNConfigDb.open(mFilePath, TABLE, SCRIPT);
		}
		return true;
	}

	private List<ACNCheckingPage> getOptionalCheckingPages(String ssid) {
		List<ACNCheckingPage> pages = new ArrayList<ACNCheckingPage>();
		Cursor cursor = mDb.rawQuery("SELECT CheckingPage, CheckingPageContent FROM OptionalCheckingPage WHERE SSID = ?",
				new String[] { ssid });
		try {
			while (cursor.moveToNext()) {
				// Pages that fromUrl turns into null are skipped.
				ACNCheckingPage page = ACNCheckingPage.fromUrl(cursor.getString(0), cursor.getString(1));
				if (page != null) {
					pages.add(page);
				}
			}
		} finally {
			cursor.close();
		}
		return pages;
	}
}
