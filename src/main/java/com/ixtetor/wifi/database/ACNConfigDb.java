package com.ixtetor.wifi.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtetor.wifi.roaming.data.ACNCheckingPage;
import com.ixtetor.wifi.utility.ACNLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * The SDK's configuration: the table Config(Key, Value) of roamingcfg.dat. A file without that
 * table gets it, with the defaults of the shipped script roamingcfg.sql.
 */
public class ACNConfigDb {
	private static final String TAG = ACNConfigDb.class.getSimpleName();
	private static final String TABLE = "Config";
	private static final String SCRIPT = "/roamingcfg.sql";

	/**
	 * Created lazily under the class lock on the first getInstance.
	 */
	private static ACNConfigDb instance;

	private SQLiteDatabase mDb;

	private ACNConfigDb() {
	}

	public static synchronized ACNConfigDb getInstance() {
		if (instance == null) {
			instance = new ACNConfigDb();
		}
		return instance;
	}

	/**
	 * Opens the config file, closing the one opened before.
	 */
	public synchronized void init(String filePath) {
		// A second init switches files; the old handle is closed first.
		if (mDb != null) {
			mDb.close();
		}
		mDb = open(filePath, TABLE, SCRIPT);
	}

	/**
	 * Returns null for a key that the config does not hold.
	 */
	public synchronized String getValueForKey(String key) {
		// init must have run before this.
		return getValueForKey(mDb, TABLE, key);
	}

	public boolean isQosEnabled() {
		// Any value other than "true", in any case, means off. A missing key also means off.
		return "true".equalsIgnoreCase(getValueForKey("QoSEnabled"));
	}

	/**
	 * Returns null when the config sets no checking page.
	 */
	public ACNCheckingPage getDefaultCheckingPage() {
		return ACNCheckingPage.fromUrl(getValueForKey("CheckingPage"), getValueForKey("CheckingPageContent"));
	}

	static String getValueForKey(SQLiteDatabase db, String table, String key) {
		// The key is bound as a parameter; the table name comes from the callers' constants.
		Cursor cursor = db.rawQuery("SELECT Value FROM " + table + " WHERE Key = ?", new String[] { key });
		try {
			// Only the first matching row counts.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Opens (or creates) the database file; when it lacks the table, runs the shipped script that
	 * creates it.
	 */
	static SQLiteDatabase open(String filePath, String table, String script) {
		File file = new File(filePath);
		File dir = file.getParentFile();
		// Creates missing parent directories so that the database can be made in a new directory.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Checks only for the named table. A file that has it is used as it is.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table });
		boolean hasTable = cursor.moveToFirst();
		cursor.close();

		if (!hasTable) {
			ACNLog.i(TAG, "Create table " + table + " in " + filePath);
			// One transaction: if any statement fails, the rollback leaves no partly created
			// table.
			db.beginTransaction();
			try {
				// The script is split at every ';', so it must have no ';' inside a string literal
				// or a trigger body.
				for (String statement : readScript(script).split(";")) {
					if (statement.trim().length() > 0) {
						db.execSQL(statement);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return db;
	}

	private static String readScript(String script) {
		try (InputStream in = ACNConfigDb.class.getResourceAsStream(script)) {
			// Removes only lines that start with "--". A comment after a statement on the same
			// line stays.
			return IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		} catch (IOException e) {
			// Unchecked, so an unreadable script makes the open fail.
			throw new IllegalStateException("Can not read " + script, e);
		}
	}
}
