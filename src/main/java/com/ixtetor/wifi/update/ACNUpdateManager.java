package com.ixtetor.wifi.update;

import android.content.Context;

import com.ixtetor.wifi.config.ACNModules;
import com.ixtetor.wifi.database.ACNPhoneBookDb;
import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.utility.ACNUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Keeps the SDK's modules up to date from the update server. The UpgradeURL answers one line a
 * module, "name version url" (the url may be relative to the UpgradeURL); the modules are
 * PhoneBook (the phone book file) and RoamingSDK (roamingimpl.jar in the application's files).
 */
public class ACNUpdateManager {

	/**
	 * Runs on the thread that checks or updates. extraInfo holds the found map for UPDATE_FOUND,
	 * and otherwise the module name and version.
	 */
	public interface Listener {
		void onUpdate(String action, Object[] extraInfo);
	}

	private static final String TAG = ACNUpdateManager.class.getSimpleName();
	private static final String ACTION_UPDATE_FOUND = "com.ixtetor.wifi.roaming.action.UPDATE_FOUND";
	private static final String ACTION_DOWNLOAD_UPDATE_FAILED = "com.ixtetor.wifi.roaming.action.DOWNLOAD_UPDATE_FAILED";
	private static final String ACTION_UPDATE_FAILED = "com.ixtetor.wifi.roaming.action.UPDATE_FAILED";
	private static final String MODULE_PHONE_BOOK = "PhoneBook";
	private static final String MODULE_ROAMING_SDK = "RoamingSDK";
	private static final String SDK_FILE_NAME = "roamingimpl.jar";
	private static final int TIMEOUT_MILLI_SEC = 20000;

	/**
	 * init must run before any check or update, because the context and UpgradeURL are set only
	 * there.
	 */
	private static final ACNUpdateManager instance = new ACNUpdateManager();

	private Context mContext;
	private String mUpgradeURL;
	private volatile Listener mListener;
	// name, version and URL of each module found to update
	private final List<String[]> mFoundModules = new ArrayList<String[]>();
	/**
	 * These are volatile so that cancelUpdate and isAllowedUpgrade see them from other threads
	 * without taking the lock that update holds.
	 */
	private volatile boolean mUpdating;
	private volatile boolean mCancelled;

	private ACNUpdateManager() {
	}

	public static ACNUpdateManager getInstance() {
		return instance;
	}

	public synchronized void init(Context context, String upgradeURL) {
		mContext = context;
		mUpgradeURL = upgradeURL;
		// Drops modules found against an earlier UpgradeURL, so they are not fetched from the new
		// one.
		mFoundModules.clear();
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * True when the network is connected (state 1) and no update is running.
	 */
	public boolean isAllowedUpgrade(int networkType, int networkState) {
		return networkState == 1 && !mUpdating;
	}

	/**
	 * Asks the update server for modules whose version differs from the installed one, and tells
	 * the listener of them (UPDATE_FOUND).
	 *
	 * @return true when an update is found
	 */
	public boolean checkAvailableUpdate() {
		// findUpdates shares update's lock, so this call waits while an update runs.
		HashMap<String, String> found = findUpdates();
		if (found == null || found.isEmpty()) {
			return false;
		}
		notifyListener(ACTION_UPDATE_FOUND, new Object[] { found });
		return true;
	}

	/**
	 * Installs the modules found, checking first if none is known. It stops before the next
	 * download once cancelUpdate is called.
	 *
	 * @return 0 when every module is installed, otherwise 1000 (also when the module list can't
	 *         be fetched)
	 */
	public synchronized int update() {
		mUpdating = true;
		// A cancel that arrives before this call is discarded.
		mCancelled = false;
		try {
			// Reuses the modules an earlier check found and fetches the list only when none are
			// left. An empty list from the server leads to an empty loop and a result of 0.
			if (mFoundModules.isEmpty() && findUpdates() == null) {
				return 1000;
			}

			int result = 0;
			for (Iterator<String[]> it = mFoundModules.iterator(); it.hasNext();) {
				if (mCancelled) {
					ACNLog.i(TAG, "Update cancelled");
					return 1000;
				}

				String[] module = it.next();
				byte[] data;
				try {
					data = download(new URL(new URL(mUpgradeURL), module[2]));
				} catch (IOException e) {
					ACNLog.w(TAG, "Failed to download " + module[0] + " " + module[1] + ": " + e);
					notifyListener(ACTION_DOWNLOAD_UPDATE_FAILED, new Object[] { module[0], module[1] });
					result = 1000;
					// A failed download leaves the module in the list, so the next update retries
					// it.
					continue;
				}

				if (install(module[0], module[1], data)) {
					ACNLog.i(TAG, "Installed " + module[0] + " " + module[1]);
					ACNModules.getInstance().setLastUpdateTime(ACNUtility.fromDate(new Date()));
					// Only installed modules leave the list; failed ones stay for the next run.
					it.remove();
				} else {
					notifyListener(ACTION_UPDATE_FAILED, new Object[] { module[0], module[1] });
					result = 1000;
				}
			}
			return result;
		} finally {
			mUpdating = false;
		}
	}

	public void cancelUpdate() {
		mCancelled = true;
	}

	/** The modules to update, by name and version; null when the module list can't be fetched. */
	private synchronized HashMap<String, String> findUpdates() {
		HashMap<String, String> found = new HashMap<String, String>();
		// The list is cleared before the fetch, so a failed fetch leaves it empty.
		mFoundModules.clear();

		String moduleList;
		try {
			moduleList = new String(download(new URL(mUpgradeURL)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			ACNLog.w(TAG, "Failed to check for updates: " + e);
			return null;
		}

		for (String line : moduleList.split("\n")) {
			// trim drops a "\r" left by CRLF lines. Lines without exactly three fields, blank ones
			// included, are skipped. Example line: "PhoneBook 8 pb.dat".
			String[] module = line.trim().split("\\s+");
			if (module.length == 3) {
				String installedVersion = getInstalledVersion(module[0]);
				// A module with no installed version is never offered. Any differing version
				// counts, an older one as well.
				if (installedVersion != null && !installedVersion.equals(module[1])) {
					mFoundModules.add(module);
					found.put(module[0], module[1]);
				}
			}
		}
		return found;
	}

	private String getInstalledVersion(String moduleName) {
		if (MODULE_PHONE_BOOK.equals(moduleName)) {
			return ACNModules.getInstance().getPhoneBookVersion();
		} else if (MODULE_ROAMING_SDK.equals(moduleName)) {
			return ACNModules.getInstance().getRoamingSdkVersion();
		}
		ACNLog.w(TAG, "Unknown module: " + moduleName);
		return null;
	}

	private boolean install(String moduleName, String version, byte[] data) {
		try {
			if (MODULE_PHONE_BOOK.equals(moduleName)) {
				// The temporary file is removed once replace returns, whatever it returns.
				File newPhoneBook = File.createTempFile("roamingpb", ".dat", mContext.getCacheDir());
				FileUtils.writeByteArrayToFile(newPhoneBook, data);
				boolean installed = ACNPhoneBookDb.getInstance().replace(newPhoneBook);
				newPhoneBook.delete();
				return installed;
			}
			// Every module but the phone book lands here; findUpdates admits only the two known
			// names.
			FileUtils.writeByteArrayToFile(mContext.getFileStreamPath(SDK_FILE_NAME), data);
			// The version is recorded only after the write, so a failed write makes the next check
			// find the module again.
			ACNModules.getInstance().setRoamingSdkVersion(version);
			return true;
		} catch (IOException e) {
			ACNLog.e(TAG, "Failed to install " + moduleName + ": " + e);
			return false;
		}
	}

	private static byte[] download(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT_MILLI_SEC);
		conn.setReadTimeout(TIMEOUT_MILLI_SEC);
		try {
			// Any final status but 200 fails the download.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			// The whole body is held in memory.
			return IOUtils.toByteArray(in);
		} finally {
			conn.disconnect();
		}
	}

	private void notifyListener(String action, Object[] extraInfo) {
		// The local copy keeps a concurrent setListener(null) from clearing it between the check
		// and the call.
		Listener listener = mListener;
		if (listener != null) {
			listener.onUpdate(action, extraInfo);
		}
	}
}
