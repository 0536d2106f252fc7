/*
 * Implements the roaming library's public API as a lazily created singleton. moduleInit stores the
 * Context and loads options through the nested ACNLibOptions, which also initialises the config
 * and phone-book databases. It then sets up the log4j root logger and registers this object as the
 * ACNUpdateManager listener. Most public methods throw IxtetorUninitializedException until
 * moduleInit has set mContext, and moduleRelease clears it again; path, level and timeout options
 * only shape logging and database setup when set before moduleInit. Hotspot queries read
 * ACNPhoneBookDb records, login and activation go through mRoaming, and update events come back
 * through onUpdate, which sends local broadcasts and starts a background upgrade thread.
 */
package com.ixtetor.wifi.roamingimpl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ixtetor.wifi.android.qos.ACNQoSRecordManager;
import com.ixtetor.wifi.config.ACNModules;
import com.ixtetor.wifi.database.ACNConfigDb;
import com.ixtetor.wifi.database.ACNPhoneBookDb;
import com.ixtetor.wifi.database.ACNPhoneBookDbRecord;
import com.ixtetor.wifi.roaming.ACNLoginCollectedInfo;
import com.ixtetor.wifi.roaming.ActivationResponse;
import com.ixtetor.wifi.roaming.IxtetorHotspotInfo;
import com.ixtetor.wifi.roaming.IxtetorIntent;
import com.ixtetor.wifi.roaming.IxtetorLogLevel;
import com.ixtetor.wifi.roaming.IxtetorOption;
import com.ixtetor.wifi.roaming.IxtetorPhoneBookInfo;
import com.ixtetor.wifi.roaming.IxtetorRoaming;
import com.ixtetor.wifi.roaming.IxtetorSDKInfo;
import com.ixtetor.wifi.roaming.IxtetorUninitializedException;
import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.roaming.LocalBroadcastManager;
import com.ixtetor.wifi.update.ACNUpdateManager;
import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.utility.ACNLogCatAppender;
import com.ixtetor.wifi.utility.ACNLogLayout;
import com.ixtetor.wifi.utility.ACNUtility;
import com.ixtetor.wifi.wispr.net.ACNInternetChecker;
import com.ixtetor.wifi.wispr.roaming.WifiRoaming;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * Implementing ACNUpdateManager.Listener is what lets moduleInit register this object, so update
 * results reach onUpdate.
 */
public class IxtetorRoamingImpl implements IxtetorRoaming, ACNUpdateManager.Listener {

	private static final String TAG = IxtetorRoamingImpl.class.getSimpleName();

	/**
	 * Keeps one rolled-over file beside the live log, named with a ".1" suffix, which is the name
	 * createTempLogFile reads back.
	 */
	private static final int BACKUP_LOG_FILE_NUM = 1;// backup one log file
	private static final String DEFAULT_LOG_NAME = "roaming.log";
	private static final String DEFAULT_PB_NAME = "roamingpb.dat";
	private static final String DEFAULT_CFG_NAME = "roamingcfg.dat";
	private static final String DEFAULT_SDK_NAME = "roamingimpl.jar";
	/**
	 * With one backup of this maximum size, the log on disk is held to roughly 1 MB in total.
	 */
	private static final String HALF_LOG_FILE_SIZE= "512KB";

	/**
	 * Binary name of the nested class as Class.getName reports it, with '$' before the inner name;
	 * configPEAP compares it against WifiConfiguration's public member classes.
	 */
	final String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";

	/**
	 * Names of public WifiConfiguration fields that configPEAP locates by reflection and fills
	 * through EnterpriseField.setValue.
	 */
	private static final String INT_EAP = "eap";
	private static final String INT_PHASE2 = "phase2";
	private static final String INT_ANONYMOUS_IDENTITY = "anonymous_identity";
	private static final String INT_CA_CERT = "ca_cert";
	private static final String INT_PRIVATE_KEY = "private_key";
	private static final String INT_IDENTITY = "identity";
	private static final String INT_PASSWORD = "password";
	private static final String INT_CLIENT_CERT = "client_cert";

	/**
	 * Parsed by getSDKInfo with the "yyyy-MM-dd" pattern to give the SDK's lastUpdateTime in epoch
	 * milliseconds.
	 */
	private static String ROAMING_SDK_RELEASE_DATE = "2013-03-20";

	/**
	 * Created on first use by sharedInstance and kept for the life of the process, so option
	 * values and state outlive moduleRelease.
	 */
	private static IxtetorRoamingImpl instance;

	/**
	 * Doubles as the "initialised" flag: moduleInit sets it, while moduleRelease and both
	 * moduleInit failure paths set it back to null.
	 */
	private Context mContext;
	private ACNUpdateManager mUpdateManager;
	/**
	 * Written only by notifyNetworkState; until the first such call it is false and
	 * sendUpdateBroadcast sends nothing.
	 */
	private boolean mEnabledBroadcast;
	/**
	 * Created with the singleton rather than in moduleInit, so setOption calls made before
	 * initialisation are kept and then honoured by loadDefaultOptions.
	 */
	private ACNLibOptions mLibOptions = new ACNLibOptions();
	/**
	 * Non-null while startUpgrade's worker may be running; the worker sets it back to null when
	 * update() returns or throws.
	 */
	private Thread mUpdateThread;

	/**
	 * login replaces this on every call, while activate, logoff and loginAbort only create one
	 * when none exists, so they use the instance from the latest login.
	 */
	WifiRoaming mRoaming;
	/**
	 * One shared object that login clears and passes to WifiRoaming.login for filling;
	 * getCollectedInfo returns the same instance.
	 */
	ACNLoginCollectedInfo mConnectedInfo = new ACNLoginCollectedInfo();

	private IxtetorRoamingImpl() {
	}

	/**
	 * Does the setup work only while mContext is null, so repeated calls return 0 without
	 * reloading anything. It returns 1000 when the log file appender cannot be created and throws
	 * when the config lacks UpgradeURL; both failures reset mContext so a later call runs the full
	 * setup again.
	 */
	public int moduleInit(Context context) {
		int result = 0;

		Log.d(TAG, "Initialize module 2.0");

		if (mContext == null) {
			mContext = context;

			// Must run before the logger is configured, because it fills logLevel and logFilePath
			// from the config database when the client left them unset.
			mLibOptions.loadDefaultOptions(context);

			Logger log = Logger.getRootLogger();
			// Dropping earlier appenders keeps a second initialisation after moduleRelease from
			// writing every log line twice.
			log.removeAllAppenders();

			if (mLibOptions.logLevel == IxtetorLogLevel.LOG_LEVEL_DEBUG) {
				log.setLevel(Level.DEBUG);
			} else if (mLibOptions.logLevel == IxtetorLogLevel.LOG_LEVEL_ERROR) {
				log.setLevel(Level.ERROR);
			} else if (mLibOptions.logLevel == IxtetorLogLevel.LOG_LEVEL_INFO) {
				log.setLevel(Level.INFO);
			} else if (mLibOptions.logLevel == IxtetorLogLevel.LOG_LEVEL_WARN) {
				log.setLevel(Level.WARN);
			} else {
				log.setLevel(Level.DEBUG);
			}

			ACNLogLayout layout = new ACNLogLayout();

			try {
				if (mLibOptions.isLogEnabled) {
					// The appender opens logFilePath at once and throws IOException if it cannot,
					// which the catch below turns into the 1000 result.
					RollingFileAppender rollingFileApp = new RollingFileAppender(layout, mLibOptions.logFilePath);

					rollingFileApp.setMaxFileSize(HALF_LOG_FILE_SIZE);
					rollingFileApp.setMaxBackupIndex(BACKUP_LOG_FILE_NUM);

					log.addAppender(rollingFileApp);

					// The logcat appender is added only inside the file-logging branch, so
					// enabling console logging alone produces no output.
					if (mLibOptions.isConsoleLogEnabled) {
						log.addAppender(new ACNLogCatAppender());
					}
				} else {
					Log.d(TAG, "ACNLog disabled");
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to create rolling appender");
				mContext = null;
				return 1000;
			}

			// Init the update manager
			String upgradeURL = ACNConfigDb.getInstance().getValueForKey("UpgradeURL");
			// validate the upgrade URL
			if (upgradeURL == null) {
				// Clearing mContext makes the instance count as uninitialised again, so a later
				// moduleInit repeats the whole setup.
				mContext = null;
				throw new IxtetorUninitializedException("invalid config db");
			}

			mUpdateManager = ACNUpdateManager.getInstance();
			mUpdateManager.setListener(this);
			// The update manager receives mContext and the configured URL; its callbacks reach
			// onUpdate through the listener set just before.
			mUpdateManager.init(mContext, upgradeURL);
		}

		return result;
	}

	/**
	 * Expects a prior successful moduleInit, because mUpdateManager is dereferenced without a null
	 * check. mRoaming, mEnabledBroadcast and the option values are left as they are.
	 */
	public int moduleRelease() {
		int result = 0;

		mUpdateManager.setListener(null);
		Logger log = Logger.getRootLogger();
		log.removeAllAppenders();

		mContext = null;
		return result;
	}

	/**
	 * Double-checked creation: the unsynchronised test skips locking once the instance exists, and
	 * the inner test keeps two racing first calls from building two objects.
	 */
	public static IxtetorRoamingImpl sharedInstance() {
		if (instance == null) {
			synchronized (IxtetorRoamingImpl.class) {
				if (instance == null) {
					instance = new IxtetorRoamingImpl();
				}
			}
		}
		return instance;
	}

	/**
	 * Reports the phone book's file name and path from the options and its version from
	 * ACNPhoneBookDb. The last update time text is turned into epoch milliseconds, or 0 when it is
	 * empty or cannot be parsed.
	 */
	public IxtetorPhoneBookInfo getPhoneBookInfo() {
		ACNLog.d(TAG, "Client application call getPhoneBookInfo");

		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		String fileName = mLibOptions.phoneBookFileName;
		String fullFilePath = mLibOptions.phoneBookFilePath;
		String lastUpdateTime = ACNModules.getInstance().getLastUpdateTime();
		String version = ACNPhoneBookDb.getInstance().getVersion().toString();

		IxtetorPhoneBookInfo pbInfo = new IxtetorPhoneBookInfo();

		pbInfo.setFileName(fileName);
		pbInfo.setFullFilePath(fullFilePath);

		if (ACNUtility.isStringEmptyOrNull(lastUpdateTime)) {
			pbInfo.setLastUpdateTime(0);
		} else {
			Date date = null;

			// The text is read in the device's default time zone, so the resulting millisecond
			// value depends on that setting.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			try {
				date = formatter.parse(lastUpdateTime);
			} catch (ParseException e) {
				ACNLog.d(TAG, "Failed to parse last update time");
				// if the last update time can not be parsed, set it to 0
				pbInfo.setLastUpdateTime(0);
			}

			// date stays null only after a ParseException, whose branch has already stored 0.
			if (date != null) {
				pbInfo.setLastUpdateTime(date.getTime());
			}
		}

		pbInfo.setVersion(version);

		return pbInfo;
	}

	/**
	 * Unlike the other getters this does not check mContext first, so calling it before moduleInit
	 * fails on the getFileStreamPath call instead of throwing IxtetorUninitializedException.
	 */
	public IxtetorSDKInfo getSDKInfo() {
		ACNLog.d(TAG, "Client application call getSDKInfo");

		IxtetorSDKInfo sdkInfo = new IxtetorSDKInfo();

		sdkInfo.setFileName(DEFAULT_SDK_NAME);
		// getFileStreamPath resolves the name inside the app's private files directory; the file
		// does not have to exist.
		File sdkFile = mContext.getFileStreamPath(DEFAULT_SDK_NAME);

		sdkInfo.setFullFilePath(sdkFile.getAbsolutePath());

		// get version number from ACNModules
		ACNModules modules = ACNModules.getInstance();

		String sdkVersion = modules.getRoamingSdkVersion().toString();
		sdkInfo.setVersion(sdkVersion);

		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;

		try {
			// The ParseException branch is reached only if the constant stops matching the
			// pattern, and then lastUpdateTime is left unset.
			date = format.parse(ROAMING_SDK_RELEASE_DATE);
			sdkInfo.setLastUpdateTime(date.getTime());
		} catch (ParseException e) {
			ACNLog.i(TAG, "Can not get SDK release date from cfg db");
		}

		return sdkInfo;
	}

	/**
	 * Returns a stream over the combined copy built by createTempLogFile, or null when that copy
	 * could not be made; the caller must close the stream.
	 */
	public InputStream getSDKLog() {
		ACNLog.d(TAG, "Client application call getSDKLog stream");

		InputStream in;
		File tempLogFile = createTempLogFile();

		if (tempLogFile == null) {
			in = null;
		} else {
			try {
				in = new FileInputStream(tempLogFile);
			} catch (FileNotFoundException e) {
				ACNLog.w(TAG, "Log  temp file not found:" + e);
				in = null;
			}
		}

		return in;
	}

	/**
	 * Rebuilds the combined log copy on each call and returns its absolute path, or null when
	 * building it failed.
	 */
	public String getLogFile() {
		ACNLog.d(TAG, "Client application call getSDKLog file");

		File tempLogFile = createTempLogFile();

		return tempLogFile == null ? null : tempLogFile.getAbsolutePath();
	}

	/**
	 * Builds hotspot details from the phone-book record matched by SSID, or returns null when the
	 * SSID is not in the phone book. Unlike selectHotspotInfo, it fills neither the operator full
	 * name nor the auth type.
	 */
	public IxtetorHotspotInfo getHotspotInfo(String SSID) {
		ACNLog.d(TAG, "Client application call getHotspotInfo with SSID: " + SSID);

		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		ACNPhoneBookDb pb = ACNPhoneBookDb.getInstance();
		ACNPhoneBookDbRecord record = pb.getRecord("SSID", SSID);

		if (record == null) {
			ACNLog.d(TAG, "Can not find SSID:" + SSID + " in phone book");
			return null;
		}

		// fill up IxtetorHotspotInfo
		IxtetorHotspotInfo hotspot = new IxtetorHotspotInfo();

		hotspot.setCountryName(record.getCountryName());
		hotspot.setOperatorName(record.getOperatorName());
		hotspot.setRate(record.getRetailRate());
		// The phone book has no signal strength, so RSSI is 0; passing this object to
		// selectBestOne would treat it as a weak signal.
		hotspot.setRSSI(0);// OK, we do not know, set it 0 directly
		hotspot.setSSID(SSID);
		hotspot.setWEPKey(record.getWepKey());
		hotspot.setPriority(record.getRoamingPriority());
		return hotspot;
	}

	/**
	 * Enriches each caller-supplied hotspot in place with its phone-book data and folds the known
	 * ones pairwise through selectBestOne. Hotspots whose SSID is missing from the phone book are
	 * skipped and keep their fields unchanged. If none are known, the result is null. For example,
	 * with A, B and C where B is unknown, the result is selectBestOne(A, C).
	 */
	public IxtetorHotspotInfo selectHotspotInfo(List<IxtetorHotspotInfo> hotspots) {
		ACNLog.d(TAG, "Client application call selectHotspotInfo");

		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		if (hotspots == null || hotspots.size() == 0) {
			return null;
		}

		IxtetorHotspotInfo best = null;

		int retailRate = 0;
		int priority = 0;
		String SSID;

		ACNPhoneBookDbRecord record;
		ACNPhoneBookDb pb = ACNPhoneBookDb.getInstance();

		for (IxtetorHotspotInfo hotspot : hotspots) {
			SSID = hotspot.getSSID();
			record = pb.getRecord("SSID", SSID);

			if (record == null) {
				continue;
			}

			// update the priority and rate to current IxtetorHotspotInfo
			priority = record.getRoamingPriority();
			retailRate = record.getRetailRate();

			hotspot.setPriority(priority);
			hotspot.setRate(retailRate);
			hotspot.setWEPKey(record.getWepKey());
			hotspot.setOperatorName(record.getOperatorName());
			hotspot.setOperatorFullName(record.getFullName());
			hotspot.setCountryName(record.getCountryName());
			hotspot.setAuthType(record.getAuthType());

			// The caller's RSSI stays on the object, so the comparison uses live signal strength
			// together with phone-book priority.
			best = selectBestOne(best, hotspot);
		}

		return best;
	}

	/**
	 * Chooses between two hotspots using a 5-level signal bucket from
	 * ACNUtility.calculateSignalLevel and level 2 as the threshold. The bucket matters only when
	 * exactly one side reaches level 2; otherwise the lower priority value wins, and equal
	 * priorities go to right. For example, left at level 3 with priority 5 beats right at level 1
	 * with priority 1. Left at level 4 with priority 5 loses to right at level 2 with priority 1.
	 */
	private IxtetorHotspotInfo selectBestOne(IxtetorHotspotInfo left, IxtetorHotspotInfo right) {
		if (left == null) {
			return right;
		}

		if (right == null) {
			return left;
		}

		int levelLeft = ACNUtility.calculateSignalLevel(left.getRSSI(), 5);
		int levelRight = ACNUtility.calculateSignalLevel(right.getRSSI(), 5);

		int priorityLeft = left.getPriority();
		int priorityRight = right.getPriority();

		// if left.level and right.level equal to each other, compare the
		// priority, if left.level and right.level are both below the
		// threshold, just compare the priority
		// otherwise use the signal level; the lower priority value wins
		IxtetorHotspotInfo pick = null;

		// Equal priorities fall to right, which in selectHotspotInfo is the later hotspot in the
		// list.
		if (levelLeft == levelRight) {// if left.level and right.level equals,
			if (priorityLeft < priorityRight) {
				pick = left;
			} else {
				pick = right;
			}
		} else if (levelLeft < 2 && levelRight < 2) {// if left.level and
			// right.level are both below
			// the threshold
			if (priorityLeft < priorityRight) {
				pick = left;
			} else {
				pick = right;
			}
		} else {// otherwise prefer the one above the threshold
			if (levelLeft >= 2 && levelRight < 2) {
				pick = left;
			} else if (levelLeft < 2 && levelRight >= 2) {
				pick = right;
			} else {
				// Both hotspots reach the threshold but sit at different levels; the stronger
				// signal is not preferred here, only the lower priority value.
				if (priorityLeft < priorityRight) {
					pick = left;
				} else {
					pick = right;
				}
			}
		}

		return pick;
	}

	/**
	 * Passes the caller's own collectedInfo to WifiRoaming.activate rather than mConnectedInfo, so
	 * getCollectedInfo does not show activation data.
	 */
	@SuppressWarnings("deprecation")
	public ActivationResponse activate(String SSID, URI serverURI, int timeout, ACNLoginCollectedInfo collectedInfo,
			int maxRedirectCount) throws IOException, URISyntaxException {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}
		if (mRoaming == null) {
			mRoaming = new WifiRoaming();
		}
		return mRoaming.activate(SSID, serverURI, timeout, collectedInfo, maxRedirectCount);
	}

	/**
	 * Each call creates a fresh WifiRoaming and empties mConnectedInfo before delegating.
	 * loginTimeout is kept in seconds and passed as milliseconds, so a value of 30 becomes 30000.
	 */
	public int login(String SSID, String userName, String password) {
		ACNLog.d(TAG, "try to login SSID: " + SSID + " with user name: " + userName);

		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		// create new object every time
		mRoaming = new WifiRoaming();

		mConnectedInfo.clear();

		// mConnectedInfo is filled during this call and stays readable through getCollectedInfo
		// until the next login clears it.
		return mRoaming.login(SSID, userName, password, (mLibOptions.loginTimeout * 1000), mConnectedInfo);
	}

	/**
	 * Uses the WifiRoaming from the latest login when one exists, with the same
	 * seconds-to-milliseconds conversion as login.
	 */
	public int logoff() {
		ACNLog.d(TAG, "Client application call logoff");

		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}
		if (mRoaming == null) {
			mRoaming = new WifiRoaming();
		}
		return mRoaming.logoff(mLibOptions.loginTimeout * 1000);
	}

	/**
	 * Acts on the WifiRoaming held in mRoaming, which is the one created by the latest login when
	 * there was one.
	 */
	public int loginAbort() {
		ACNLog.d(TAG, "Client application call loginAbort");

		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		if (mRoaming == null) {
			mRoaming = new WifiRoaming();
		}

		return mRoaming.loginAbort(mLibOptions.loginTimeout);
	}

	/**
	 * Only the two logging flags are accepted (result 0); any other option gives 1012. The flags
	 * are read only in moduleInit, so changes take effect at the next initialisation.
	 */
	public int setOption(IxtetorOption option, boolean value) {
		int result = 0;

		switch (option) {
			case IXTETOR_OPTIOIN_ENABLE_LOG:
				ACNLog.d(TAG, "Client application call set enable log to: " + value);
				mLibOptions.isLogEnabled = value;
				break;

			case IXTETOR_OPTION_ENABLE_CONSOLE_LOG:
				mLibOptions.isConsoleLogEnabled = value;
				break;

			default:
				ACNLog.d(TAG, "Client application call set unknown option");
				result = 1012;
		}

		return result;
	}

	/**
	 * A null value returns 1028 before the option is even examined. The paths are stored as given;
	 * loadDefaultOptions keeps any non-empty path, so setting them before moduleInit redirects the
	 * log file and both databases.
	 */
	public int setOption(IxtetorOption option, String value) {
		int result = 0;

		if (value == null) {
			result = 1028;
		} else {
			if (option == IxtetorOption.IXTETOR_OPTIOIN_LOG_FILE_PATH) {
				ACNLog.d(TAG, "Client application call set log file path to: " + value);
				mLibOptions.logFilePath = value;
			} else if (option == IxtetorOption.IXTETOR_OPTION_PB_FILE_PATH) {
				ACNLog.d(TAG, "Client application call set phone book file path to: " + value);
				mLibOptions.phoneBookFilePath = value;
			} else if (option == IxtetorOption.IXTETOR_OPTION_CFG_FILE_PATH) {
				ACNLog.d(TAG, "Client application call set config file path to: " + value);
				mLibOptions.configFilePath = value;
			} else {
				ACNLog.d(TAG, "Client application call set unknown option");
				result = 1012;
			}
		}

		return result;
	}

	/**
	 * Accepts the four known levels (result 0), rejects other values with 1013, and returns 1012
	 * for any other option. The root logger's level is set only in moduleInit, so a change made
	 * afterwards applies at the next initialisation.
	 */
	public int setOption(IxtetorOption option, IxtetorLogLevel value) {
		int result;

		if (option == IxtetorOption.IXTETOR_OPTION_LOG_LEVEL) {
			switch (value) {
				case LOG_LEVEL_DEBUG:
				case LOG_LEVEL_INFO:
				case LOG_LEVEL_WARN:
				case LOG_LEVEL_ERROR:
					result = 0;
					mLibOptions.logLevel = value;

					ACNLog.d(TAG, "Client application call set log level to " + value);
					break;

				default:
					ACNLog.d(TAG, "Client application call set log level with error value: " + value);
					result = 1013;
			}
		} else {
			ACNLog.d(TAG, "Client application call set unknown option");
			result = 1012;
		}

		return result;
	}

	/**
	 * Timeout is in seconds and negative values get 1013. Zero is accepted, but
	 * initUnsetLibOptionsWithConfig treats 0 as unset, so setting 0 before moduleInit ends up with
	 * the config's LoginTimeout.
	 */
	public int setOption(IxtetorOption option, int value) {
		int result;

		if (option == IxtetorOption.IXTETOR_OPTION_LOGIN_TIMEOUT) {
			ACNLog.d(TAG, "Client application call set timeout option with value: " + value);

			if (value < 0) {
				result = 1013;
			} else {
				result = 0;
				mLibOptions.loginTimeout = value;
			}
		} else {
			ACNLog.d(TAG, "Client application call set unknown option");
			result = 1012;
		}

		return result;
	}

	/**
	 * Judge whether the network type is valid.
	 */
	private boolean isValidNetworkType(int networkType) {
		// Accepts exactly the values 0, 1, 2 and 3.
		return networkType == 0 || networkType == 1
				|| networkType == 2 || networkType == 3
				|| networkType == 2;
	}

	/**
	 * Judge whether the network state is valid.
	 */
	private boolean isValidNetworkState(int state) {
		// Accepts exactly the values 0, 1 and 2.
		return state == 0 || state == 1
				|| state == 2;
	}

	/**
	 * Validates both codes and records whether update broadcasts are wanted. If the update manager
	 * allows upgrading for this type and state, it starts an update check, which may lead to
	 * onUpdate with UPDATE_FOUND and then to startUpgrade. State 2 cancels a running background
	 * upgrade.
	 */
	public void notifyNetworkState(int networkType, int networkState, boolean enableBroadcast) {
		ACNLog.d(TAG, "Client application call notifyNetworkState with networkType(" + networkType + "), networkState(" + networkState
				+ "), and enableBroadcast(" + enableBroadcast + ")");

		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		if (!isValidNetworkType(networkType)) {
			throw new IllegalArgumentException("illegal networkType");
		}

		if (!isValidNetworkState(networkState)) {
			throw new IllegalArgumentException("illegal networkState");
		}

		mEnabledBroadcast = enableBroadcast;

		if (mUpdateManager.isAllowedUpgrade(networkType, networkState)) {
			// A new untracked thread is started on each qualifying call, so rapid notifications
			// can run several update checks at the same time.
			Thread t = new Thread(new Runnable() {

				public void run() {
					mUpdateManager.checkAvailableUpdate();
				}
			});

			t.start();
		}

		// This runs after the check thread may already have started, so for state 2 the running
		// upgrade is cancelled but a new check is not prevented.
		if (networkState == 2) {
			stopUpgrade();
		}
	}

	/*
	 * Input String like this:
	 * <meta HTTP-EQUIV="REFRESH" CONTENT="0;URL='http://192.168.18.109/'">
	 */
	private String diggRedirectUrlByREFRESH(String content) {
		String upperParam = content.toUpperCase();

		int start = upperParam.indexOf("REFRESH");

		// The empty string, not null, signals "no refresh redirect" so diggRedirectUrl can test it
		// with isStringEmptyOrNull.
		if (start == -1) {
			return "";
		}

		start = upperParam.indexOf("URL", start);

		if (start == -1) {
			return "";
		}

		int end = upperParam.indexOf(">", start);

		if (end == -1) {
			return "";
		}

		return content.substring(start + 4, end - 1).replaceAll("^'|'$", "");
	}

	private String diggRedirectUrlByScript(String content) {
		if (ACNUtility.isStringEmptyOrNull(content)) {
			return null;
		}

		// e.g. window.location.replace("...")
		String patternStr = "window\\.location((\\s*=)|(\\.href\\s*=)|(\\.replace\\(\\s*))\\s*\"(.*)\"";

		Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(content);
		String urlStr = null;
		boolean result = matcher.find();

		if (result) {
			urlStr = matcher.group(5);
		}

		if (urlStr != null) {
			urlStr = urlStr.trim();
		}

		return urlStr;
	}

	/**
	 * Tries the meta-refresh form first and falls back to script redirects only when that finds
	 * nothing; the result is empty or null when neither matches.
	 */
	private String diggRedirectUrl(String content) {
		String urlStr = diggRedirectUrlByREFRESH(content);

		if (ACNUtility.isStringEmptyOrNull(urlStr)) {
			urlStr = diggRedirectUrlByScript(content);
		}

		return urlStr;
	}

	/**
	 * Checks the Internet access by following the redirects of the checking page.
	 *
	 * @param checkingPageURL the URL to check.
	 * @param userAgent the user agent
	 * @param timeout timeout in Millisecond
	 * @param depth the current redirect depth
	 * @return true if Internet accessible, otherwise false.
	 */
	private boolean isInternetConnectWithNRTAirport(String checkingPageURL, String userAgent, int timeout, int depth) {
		ACNLog.d(TAG, "Checking if Internet is connected with NRTAirport");

		if (depth > 10) {
			return false;
		}

		HttpParams httpParameters = new BasicHttpParams();

		HttpProtocolParams.setUserAgent(httpParameters, userAgent);

		// With redirects off, 3xx responses reach the handler, which accepts any status below 400,
		// so their bodies are examined too.
		HttpClientParams.setRedirecting(httpParameters, false);

		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		boolean result = true;
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(checkingPageURL);

		httpget.setHeader("Accept", "*/*");
		httpget.setHeader("Cache-Control", "no-cache");
		httpget.setHeader("Connection", "close");
		httpget.setHeader("User-Agent", userAgent);

		// Retries when the server sent no response and never after an SSL handshake failure. Other
		// I/O errors are retried only for requests that carry no entity, which includes this GET.
		HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				// executionCount counts the attempts made so far, so each request is sent at most
				// three times.
				if (executionCount >= 3) {// If Maximum tries reached
					return false;
				}

				if (exception instanceof NoHttpResponseException) {
					// if not responding then try again
					return true;
				}

				if (exception instanceof SSLHandshakeException) {
					// Do not retry on SSL handshake exception
					return false;
				}

				HttpRequest request = (HttpRequest) context.getAttribute("http.request");
				boolean idempotent = (request instanceof HttpEntityEnclosingRequest);

				if (!idempotent) {
					// Retry if the request does not enclose an entity
					return true;
				} else {
					return false;
				}
			}
		};

		// Overrides the basic handler so that 3xx bodies are returned instead of rejected;
		// statuses of 400 or more throw HttpResponseException, which the ClientProtocolException
		// catch below turns into false.
		ResponseHandler<String> handler = new BasicResponseHandler() {
			@Override
			public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
				StatusLine statusLine = response.getStatusLine();
				ACNLog.i(TAG, "statusLine:" + statusLine);
				if (statusLine.getStatusCode() >= 400) {
					throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
				}
				HttpEntity entity = response.getEntity();
				// A response with no entity yields null, which the empty-body check below treats
				// as not connected.
				return entity == null ? null : EntityUtils.toString(entity);
			}
		};

		try {
			httpclient.setHttpRequestRetryHandler(requestRetryHandler);
			String responseBody = httpclient.execute(httpget, handler);
			ACNLog.i(TAG, "responseBody:" + responseBody);
			if (!TextUtils.isEmpty(responseBody)) {
				if (responseBody.indexOf("<WISPAccessGatewayParam") != -1) {
					result = false;
				} else {
					String url = diggRedirectUrl(responseBody);
					if (!TextUtils.isEmpty(url)) {
						// The nested call builds its own client; this level's finally block still
						// shuts down its own connection manager when this return runs.
						return isInternetConnectWithNRTAirport(url, userAgent, timeout, depth + 1);
					}
				}
			} else {
				result = false;
			}
			return result;
		} catch (ClientProtocolException e) {
			result = false;
			ACNLog.w(TAG, "check internet" + e);
		} catch (IOException e) {
			result = false;
			ACNLog.w(TAG, "check internet" + e);
		} finally {
			// Runs on every exit path, including the early returns, so each level releases its
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Checks whether the Internet is accessible via the connected WiFi network.
	 *
	 * @return true if Internet accessible, otherwise false.
	 */
	public boolean isInternetConnectedViaWiFi() {
		WifiManager wifiManager = (WifiManager) IxtetorWifiRoaming.sharedInstance().getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		boolean bInternetConnect = false;

		if (wifiInfo != null) {
			String head = "\"", tail = "\"";
			String SSID = wifiInfo.getSSID();
			// Removes one pair of surrounding double quotes, as Android reports them around
			// readable SSIDs. The length test keeps a lone quote character from reaching
			// substring(1, 0), which would throw.
			if (SSID != null && SSID.startsWith(head) && SSID.endsWith(tail) && (SSID.length() > 1)) {
				SSID = SSID.substring(1, SSID.length() - 1);
			}
			if (!TextUtils.isEmpty(SSID)) {
				int checkInternetTimeoutSec = 20;
				try {
					String checkInternetTimeoutStr = ACNConfigDb.getInstance().getValueForKey("CheckInternetTimeout");
					checkInternetTimeoutSec = Integer.parseInt(checkInternetTimeoutStr);
				} catch (NumberFormatException e) {
					ACNLog.e(TAG, "invalid checkInternetTimeout in configDb");
				}
				ACNInternetChecker.Result checkResult = ACNInternetChecker.checkInternet(SSID, false, checkInternetTimeoutSec * 1000);
				if (checkResult != null && checkResult.getCheckInetResultCode() == ACNInternetChecker.Result.ONLINE) {
					bInternetConnect = true;
				}
			}
		}
		return bInternetConnect;
	}

	/**
	 * The timeout is passed on in milliseconds as given. Only the SSID compared below is checked
	 * with the caller's URL and user agent through the HTTP probe; every other SSID goes to
	 * ACNInternetChecker.
	 */
	public boolean isInternetConnect(String checkingPageURL, String userAgent, String checkPageContent, int timeout) {
		boolean bInternetConnect = false;
		WifiManager wifiManager = (WifiManager) IxtetorWifiRoaming.sharedInstance().getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			String head = "\"", tail = "\"";
			String SSID = wifiInfo.getSSID();
			if (SSID != null && SSID.startsWith(head) && SSID.endsWith(tail) && (SSID.length() > 1)) {
				SSID = SSID.substring(1, SSID.length() - 1);
			}
			// The comparison ignores case and runs after the surrounding quotes are removed.
			if ("NRT-AIRPORT".equalsIgnoreCase(SSID)) {
				bInternetConnect = isInternetConnectWithNRTAirport(checkingPageURL, userAgent, timeout, 0);
			} else {
				ACNInternetChecker.Result checkResult = ACNInternetChecker.checkInternet(SSID, false, timeout);
				if (checkResult != null && checkResult.getCheckInetResultCode() == ACNInternetChecker.Result.ONLINE) {
					bInternetConnect = true;
				}
			}
		}
		return bInternetConnect;
	}

	/**
	 * Turns an update-manager event into a broadcast carrying the same action. UPDATE_FOUND
	 * attaches the module map when exactly one extra is given and starts the background upgrade.
	 * The two failure actions attach the module name and version when exactly two extras are
	 * given. Any other action is still broadcast, just without extras.
	 */
	public void onUpdate(String action, Object[] extraInfo) {
		if (action != null) {
			IxtetorIntent intent = new IxtetorIntent();

			intent.setAction(action);

			if (action.equals("com.ixtetor.wifi.roaming.action.UPDATE_FOUND")) {
				if (extraInfo != null && extraInfo.length == 1) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> moduleInfo = ((HashMap<String, String>) extraInfo[0]);

					intent.putExtra("com.ixtetor.wifi.roaming.extra.UPDATE_MODULES_INFO", moduleInfo);
				}
				// Runs whether or not the module map was present, and before the broadcast is
				// sent.
				startUpgrade();
			} else if (action.equals("com.ixtetor.wifi.roaming.action.DOWNLOAD_UPDATE_FAILED")) {
				if (extraInfo != null && extraInfo.length == 2) {
					intent.putExtra("com.ixtetor.wifi.roaming.extra.MODULE_NAME", (String) extraInfo[0]);
					intent.putExtra("com.ixtetor.wifi.roaming.extra.MODULE_VERSION", (String) extraInfo[1]);
				}
			} else if (action.equals("com.ixtetor.wifi.roaming.action.UPDATE_FAILED")) {
				if (extraInfo != null && extraInfo.length == 2) {
					intent.putExtra("com.ixtetor.wifi.roaming.extra.MODULE_NAME", (String) extraInfo[0]);
					intent.putExtra("com.ixtetor.wifi.roaming.extra.MODULE_VERSION", (String) extraInfo[1]);
				}
			}

			sendUpdateBroadcast(intent);
		}
	}

	/**
	 * Throws when uninitialised even if broadcasts are off. When they are on, the intent is
	 * restricted to this app's package before going to the local broadcast manager.
	 */
	private void sendUpdateBroadcast(IxtetorIntent intent) {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		if (mEnabledBroadcast) {
			intent.setPackage(getContext().getPackageName());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	/**
	 * Runs the update on the calling thread and returns the manager's result. This path does not
	 * set mUpdateThread, so stopUpgrade does not cancel it.
	 */
	public int upgrade() {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		return mUpdateManager.update();
	}

	/**
	 * Starts a worker only when no earlier one is still alive, so overlapping UPDATE_FOUND events
	 * do not run two updates. The worker runs one step below normal priority, logs any exception
	 * from update() instead of letting it end the thread, and clears mUpdateThread when it
	 * finishes.
	 */
	private void startUpgrade() {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		if (mUpdateThread == null || (!mUpdateThread.isAlive())) {
			mUpdateThread = new Thread(new Runnable() {

				public void run() {
					try {
						ACNLog.i(TAG, "startUpgrade");
						mUpdateManager.update();
					} catch (Exception e) {
						ACNLog.w(TAG, "Update error " + e);
					}
					mUpdateThread = null;
				}
			});
			mUpdateThread.setPriority(Thread.NORM_PRIORITY - 1);
			mUpdateThread.start();
		}
	}

	/**
	 * Cancels only when the background worker from startUpgrade is alive and the update manager
	 * exists; otherwise it just logs.
	 */
	private void stopUpgrade() {
		ACNLog.d(TAG, "stop Upgrade");

		if (mUpdateThread != null && mUpdateThread.isAlive() && mUpdateManager != null) {
			mUpdateManager.cancelUpdate();
		}
	}

	public ACNLoginCollectedInfo getCollectedInfo() {
		return mConnectedInfo;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns the host app's versionName for the log footer, or "" when the package lookup fails
	 * or yields no info.
	 */
	private String getPackageVersionName() {
		PackageInfo packageInfo;

		try {
			packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

			if (packageInfo != null) {
				return packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			ACNLog.e(TAG, "getPackageVersionName" + e);
		}
		return "";
	}

	/**
	 * Rebuilds files/log.txt from the backup log (when it exists), then the live log, then a
	 * footer with OS, customer, app, SDK and phone-book versions. log4j's rolling appender moves
	 * the full live file to ".1", so the copy reads oldest lines first. It returns null when any
	 * step fails.
	 */
	private File createTempLogFile() {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		String logFilePath = mLibOptions.logFilePath;
		// The ".1" suffix is the single backup kept because of BACKUP_LOG_FILE_NUM.
		String logBackupFilePath = logFilePath + ".1";

		File tempLogFile = new File(mContext.getFilesDir().getAbsolutePath() + "/log.txt");
		FileOutputStream os = null;

		try {
			// Opening the stream truncates any earlier log.txt, so each call starts from an empty
			// file.
			os = new FileOutputStream(tempLogFile);
		} catch (FileNotFoundException e) {
			ACNLog.e(TAG, tempLogFile + "not found:" + e);
			return null;
		}

		// copy the content of backup log file
		File backupLogFile = new File(logBackupFilePath);

		if (backupLogFile.exists()) {
			try {
				InputStream in = new FileInputStream(new File(logBackupFilePath));
				byte[] buf = new byte[8192];
				int readLen = 0;

				// read returns -1 at end of file, which the "> 0" test turns into the loop exit.
				while ((readLen = in.read(buf)) > 0) {
					os.write(buf, 0, readLen);
				}

				in.close();
			} catch (FileNotFoundException e) {
				ACNLog.e(TAG, "Can not get input stream: " + e);
				return null;
			} catch (IOException e) {
				ACNLog.e(TAG, "IO error when copy backup log file: " + e);
				return null;
			}
		}

		try {
			// When the live log does not exist, for example because logging was disabled, the
			// FileNotFoundException is an IOException, so the catch below makes the result null.
			InputStream in = new FileInputStream(new File(logFilePath));
			byte[] buf = new byte[8192];
			int readLen = 0;

			while ((readLen = in.read(buf)) > 0) {
				os.write(buf, 0, readLen);
			}

			ACNConfigDb cfgDb = ACNConfigDb.getInstance();
			ACNModules module = ACNModules.getInstance();
			String customerName = cfgDb.getValueForKey("CustomerName");

			// Append the application info to the log, starting on a new line
			String appVersion = getPackageVersionName();
			String sdkVersion = module.getRoamingSdkVersion().toString();
			String pbVersion = module.getPhoneBookVersion().toString();
			StringBuilder packageInfo = new StringBuilder();

			// The leading newline starts the footer on its own line after the last log line; a
			// missing CustomerName key is appended as the text "null".
			packageInfo.append("\n").append("**********************************").append("\n").append("OS").append(": Android").append(", ")
					.append("Version").append(": ").append(Build.VERSION.RELEASE).append("\n").append("Customer Name").append(": ")
					.append(customerName).append("\n").append("App Version").append(": ").append(appVersion).append("\n").append("SDK Version")
					.append(": ").append(sdkVersion).append("\n").append("Phone Book Version").append(": ").append(pbVersion);

			// getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] packageInfoBytes = packageInfo.toString().getBytes();
			os.write(packageInfoBytes, 0, packageInfoBytes.length);

			in.close();
			os.close();
		} catch (IOException e) {
			ACNLog.e(TAG, "Failed to copy log file: " + e);
			tempLogFile = null;
		}

		return tempLogFile;
	}

	/**
	 * Returns the phone book's CountryName values with null and empty entries removed; the list is
	 * empty rather than null when there are none.
	 */
	public List<String> getRegionList() {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		List<String> countryList = new ArrayList<String>();
		List<String> tempList;

		tempList = ACNPhoneBookDb.getInstance().getAllValuesOfField("CountryName");

		if (tempList != null) {
			for (String country : tempList) {
				if (!TextUtils.isEmpty(country)) {
					countryList.add(country);
				}
			}
		}

		return countryList;
	}

	/**
	 * Operator names come from the CustomerName field, the same field getHotspotInfoByOperatorName
	 * searches, so names from this list can be passed straight back.
	 */
	public List<String> getOperatorList() {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		List<String> operatorList = new ArrayList<String>();
		List<String> tempList;

		tempList = ACNPhoneBookDb.getInstance().getAllValuesOfField("CustomerName");

		if (tempList != null) {
			for (String name : tempList) {
				if (!TextUtils.isEmpty(name)) {
					operatorList.add(name);
				}
			}
		}

		return operatorList;
	}

	/**
	 * Lists every non-empty SSID in the phone book, giving the names getHotspotInfo and
	 * selectHotspotInfo can match.
	 */
	public List<String> getSupportedSSID() {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		List<String> ssidList = new ArrayList<String>();
		List<String> tempList;

		tempList = ACNPhoneBookDb.getInstance().getAllValuesOfField("SSID");

		if (tempList != null) {
			for (String ssid : tempList) {
				if (!TextUtils.isEmpty(ssid)) {
					ssidList.add(ssid);
				}
			}
		}

		return ssidList;
	}

	/**
	 * Copies the phone-book fields into a new hotspot object; operator full name and RSSI are not
	 * filled here.
	 */
	private IxtetorHotspotInfo extractHotspotInfoFromPbRecord(ACNPhoneBookDbRecord record) {
		if (record == null) {
			return null;
		}

		IxtetorHotspotInfo hotspot = new IxtetorHotspotInfo();

		hotspot.setCountryName(record.getCountryName());
		hotspot.setOperatorName(record.getOperatorName());
		hotspot.setPriority(record.getRoamingPriority());
		hotspot.setRate(record.getRetailRate());
		hotspot.setAuthType(record.getAuthType());
		hotspot.setSSID(record.getSSID());
		hotspot.setWEPKey(record.getWepKey());

		return hotspot;
	}

	/**
	 * An empty field name throws InvalidParameterException. An empty value only logs a warning and
	 * yields an empty list. Otherwise there is one hotspot per matching record, in the order
	 * ACNPhoneBookDb returns them.
	 */
	private List<IxtetorHotspotInfo> getHotspotInfoByField(String fieldName, String fieldValue) {
		if (TextUtils.isEmpty(fieldName)) {
			throw new InvalidParameterException("The field name must not be null");
		}

		List<IxtetorHotspotInfo> listHotspot = new ArrayList<IxtetorHotspotInfo>();

		if (TextUtils.isEmpty(fieldValue)) {
			ACNLog.w(TAG, "The parameter is null");
		} else {
			ACNPhoneBookDb pb = ACNPhoneBookDb.getInstance();
			ACNPhoneBookDbRecord[] records = pb.getRecords(fieldName, fieldValue);

			if (records != null) {
				for (ACNPhoneBookDbRecord record : records) {
					IxtetorHotspotInfo hotspot = extractHotspotInfoFromPbRecord(record);
					listHotspot.add(hotspot);
				}
			}
		}

		return listHotspot;
	}

	/**
	 * The operator name is matched against the CustomerName field, not an operator-name field.
	 */
	public List<IxtetorHotspotInfo> getHotspotInfoByOperatorName(String operatorName) {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		return getHotspotInfoByField("CustomerName", operatorName);
	}

	public List<IxtetorHotspotInfo> getHotspotInfoByRegionName(String regionName) {
		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		return getHotspotInfoByField("CountryName", regionName);
	}

	/**
	 * Builds a WPA-EAP / 802.1X configuration for PEAP with MSCHAPV2 and replaces any saved
	 * network with the same SSID. It returns the network id from addNetwork. It returns -1 when an
	 * argument is empty, when building the config throws, or when saveConfiguration fails.
	 * Platforms that expose WifiConfiguration$EnterpriseField get the values through reflection;
	 * others use the enterpriseConfig API.
	 */
	public int configPEAP(String SSID, String userName, String password) {
		int priority = -1;

		if (mContext == null) {
			throw new IxtetorUninitializedException("Lib Uninitialized");
		}

		if (TextUtils.isEmpty(SSID)) {
			ACNLog.w(TAG, "invoke configPEAP with empty SSID");
		} else if (TextUtils.isEmpty(userName)) {
			ACNLog.w(TAG, "invoke configPEAP with empty userName");
		} else if (TextUtils.isEmpty(password)) {
			ACNLog.w(TAG, "invoke configPEAP with empty password");
		} else {
			WifiConfiguration config = new WifiConfiguration();
			// The quoted form is how WifiConfiguration stores plain-text SSIDs, and it is also the
			// form compared against existing networks below.
			config.SSID = "\"" + SSID + "\"";
			config.priority = 40;// set default priority to 40
			config.hiddenSSID = false;

			config.allowedKeyManagement.clear();
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

			config.allowedGroupCiphers.clear();
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

			config.allowedPairwiseCiphers.clear();
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

			config.allowedProtocols.clear();
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			try {
				Method method = null;

				// Seek the inner class of EnterpriseField
				Class<?>[] classes = WifiConfiguration.class.getClasses();
				Class<?> enterpriseFieldClass = null;

				for (Class<?> innerClass : classes) {
					if (innerClass.getName().equals(INT_ENTERPRISEFIELD_NAME)) {
						enterpriseFieldClass = innerClass;
						break;
					}
				}

				boolean isNoEnterpriseField = (enterpriseFieldClass == null);

				Field anonymousIdField = null;
				Field caCertField = null;
				Field clientCertField = null;
				Field eapField = null;
				Field identityField = null;
				Field passwordField = null;
				Field phase2Field = null;
				Field privateKeyField = null;

				// A field missing on this platform stays null. If EnterpriseField exists but one
				// of these fields does not, the later get call throws NullPointerException, which
				// the outer catch turns into -1.
				Field[] fields = WifiConfiguration.class.getFields();

				for (Field field : fields) {
					if (field.getName().equals(INT_ANONYMOUS_IDENTITY)) {
						anonymousIdField = field;
					} else if (field.getName().equals(INT_CA_CERT)) {
						caCertField = field;
					} else if (field.getName().equals(INT_CLIENT_CERT)) {
						clientCertField = field;
					} else if (field.getName().equals(INT_EAP)) {
						eapField = field;
					} else if (field.getName().equals(INT_IDENTITY)) {
						identityField = field;
					} else if (field.getName().equals(INT_PASSWORD)) {
						passwordField = field;
					} else if (field.getName().equals(INT_PHASE2)) {
						phase2Field = field;
					} else if (field.getName().equals(INT_PRIVATE_KEY)) {
						privateKeyField = field;
					}
				}

				// the last "setValue" method of EnterpriseField is used
				if (!isNoEnterpriseField) {
					for (Method candidate : enterpriseFieldClass.getMethods()) {
						if (candidate.getName().trim().equals("setValue")) {
							method = candidate;
						}
					}
				}

				if (!isNoEnterpriseField) {
					// Each EnterpriseField object is read from config and written through
					// setValue, so the values end up inside config itself.
					method.invoke(eapField.get(config), "PEAP");
				}

				if (!isNoEnterpriseField) {
					method.invoke(phase2Field.get(config), "auth=MSCHAPV2");
				}

				if (!isNoEnterpriseField) {
					method.invoke(anonymousIdField.get(config), "Provider/carrier/carrierpeap");
				}

				if (!isNoEnterpriseField) {
					method.invoke(caCertField.get(config), "");
				}

				if (!isNoEnterpriseField) {
					method.invoke(privateKeyField.get(config), "");
				}

				if (!isNoEnterpriseField) {
					method.invoke(identityField.get(config), userName);
				}

				if (!isNoEnterpriseField) {
					method.invoke(passwordField.get(config), password);
				}

				if (!isNoEnterpriseField) {
					method.invoke(clientCertField.get(config), "");
				}

				// without EnterpriseField the same settings go through WifiEnterpriseConfig
				if (isNoEnterpriseField) {
					// This branch sets no CA certificate, private key or client certificate,
					// unlike the reflection branch, which writes empty strings to them.
					config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
					config.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
					config.enterpriseConfig.setAnonymousIdentity("Provider/carrier/carrierpeap");
					config.enterpriseConfig.setIdentity(userName);
					config.enterpriseConfig.setPassword(password);
				}

				// add Adhoc frequency config here
				try {
					// Where either field does not exist, getField throws and the inner catch only
					// prints the trace, so the config is kept as built so far.
					Field adhocSSID = WifiConfiguration.class.getField("adhocSSID");
					Field frequency = WifiConfiguration.class.getField("frequency");

					adhocSSID.setBoolean(config, false);

					int frequencyInt = 2462;

					frequency.setInt(config, frequencyInt);

				} catch (Exception e) {

					e.printStackTrace();

				}
			} catch (Exception e) {
				ACNLog.e(TAG, "Failed to create PEAP config with error: " + e);
				return priority;
			}

			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

			List<WifiConfiguration> listWC = wifiManager.getConfiguredNetworks();
			// null while Wi-Fi is off: there is nothing to remove then
			if (listWC == null) {
				listWC = new ArrayList<WifiConfiguration>();
			}

			for (WifiConfiguration wc : listWC) {
				// Every saved entry whose quoted SSID matches is removed, so repeated calls do not
				// pile up duplicate networks.
				if (wc.SSID.equals(config.SSID)) {
					wifiManager.removeNetwork(wc.networkId);
				}
			}

			// addNetwork returns the new network id, or -1 on failure, and that value is what this
			// method returns.
			priority = wifiManager.addNetwork(config);
			Log.d("WifiPreference", "add Network returned " + priority);
			// Passing false enables this network without disabling the other saved ones.
			boolean result = wifiManager.enableNetwork(priority, false);
			Log.d("WifiPreference", "enableNetwork returned " + result);

			// A failed save turns the result into -1 even though the network was already added and
			// enabled.
			result = wifiManager.saveConfiguration();

			if (!result) {
				priority = -1;
			}
		}

		return priority;
	}

	/**
	 * Uploads QoS records on the calling thread without an initialisation check; any exception is
	 * logged and never reaches the caller.
	 */
	public void uploadQoS() {
		ACNLog.d(TAG, "Client application call uploadQoS()");

		try {
			ACNQoSRecordManager qosRecordManager = ACNQoSRecordManager.getInstance();

			qosRecordManager.upload();
		} catch (Exception e) {
			ACNLog.e(TAG, e);
		}
	}

	/**
	 * Holds the library settings. loadDefaultOptions fills only values that are still null, empty
	 * or 0, so anything set through setOption before moduleInit takes precedence over the config
	 * database and the built-in defaults.
	 */
	private class ACNLibOptions {

		private final static String TAG = "ACNLibOptions";
		public boolean isLogEnabled = true;
		public boolean isConsoleLogEnabled = false;

		public String logFilePath;
		public String phoneBookFilePath;
		public String configFilePath;
		public String SDKFilePath;

		public String phoneBookFileName;
		public String SDKFileName;
		public String configFileName;

		/**
		 * In seconds; 0 means unset and is replaced from the config at load time.
		 */
		public int loginTimeout;
		/**
		 * null means unset; any configured name other than the four known levels falls back to
		 * DEBUG.
		 */
		public IxtetorLogLevel logLevel;

		/**
		 * Set by loadDefaultOptions, separately from the outer class's mContext.
		 */
		private Context mContext;

		public ACNLibOptions() {
		}

		/**
		 * Needs ACNConfigDb already initialised, which loadDefaultOptions does just before calling
		 * it. A LoginTimeout value that is not an integer throws NumberFormatException out through
		 * moduleInit.
		 */
		private void initUnsetLibOptionsWithConfig() {
			// retrieve log level and login timeout from config db
			ACNConfigDb cfgDb = ACNConfigDb.getInstance();

			/*
			 * // Refer to IxtetorOption.IXTETOR_OPTION_LOG_LEVEL
			 * IXTETOR_OPTION_LOG_LEVEL should be default to LOG_LEVEL_DEBUG in
			 * client application.
			 */
			if (logLevel == null) {
				String logLevelName = cfgDb.getValueForKey("LogLevel");

				if (logLevelName.equalsIgnoreCase("DEBUG")) {
					logLevel = IxtetorLogLevel.LOG_LEVEL_DEBUG;
				} else if (logLevelName.equalsIgnoreCase("INFO")) {
					logLevel = IxtetorLogLevel.LOG_LEVEL_INFO;
				} else if (logLevelName.equalsIgnoreCase("WARN")) {
					logLevel = IxtetorLogLevel.LOG_LEVEL_WARN;
				} else if (logLevelName.equalsIgnoreCase("ERROR")) {
					logLevel = IxtetorLogLevel.LOG_LEVEL_ERROR;
				} else {
					ACNLog.w(TAG, "Unknown log level: " + logLevelName);
					logLevel = IxtetorLogLevel.LOG_LEVEL_DEBUG;
				}
			}

			// Because 0 marks "unset", a timeout of exactly 0 can never be kept; the config value
			// replaces it.
			if (loginTimeout == 0) {
				loginTimeout = Integer.parseInt(cfgDb.getValueForKey("LoginTimeout"));
			}

			/*
			 * Refer to the phone book file name. If user didn't set the file
			 * name of the phone book, we will use the default one.
			 */
			if (phoneBookFileName == null) {
				// No setOption overload writes phoneBookFileName, so this default is what
				// loadDefaultOptions uses to build the phone-book path.
				phoneBookFileName = DEFAULT_PB_NAME;
			}
		}

		/**
		 * Fills config path, then initialises the config database, then fills log level and
		 * timeout from it, then the log path, then the phone-book path and database, then the
		 * remaining names. The config database must be ready before initUnsetLibOptionsWithConfig
		 * reads it. It returns 0 on every path that completes.
		 */
		public int loadDefaultOptions(Context appContext) {
			mContext = appContext;

			// Refer to IxtetorOption.IXTETOR_OPTION_CFG_FILE_PATH
			if (ACNUtility.isStringEmptyOrNull(configFilePath)) {
				// getDatabasePath places the default config file in the app's private databases
				// directory.
				configFilePath = mContext.getDatabasePath(DEFAULT_CFG_NAME).getAbsolutePath();
			}

			ACNConfigDb.getInstance().init(configFilePath);

			// Refer to IxtetorOption.IXTETOR_OPTION_LOG_LEVEL
			initUnsetLibOptionsWithConfig();

			File fileDir = mContext.getFilesDir();

			// An unwritable directory is only logged; if the log path lies there, the failure
			// shows up later as the IOException handled in moduleInit.
			if (!fileDir.canWrite()) {
				ACNLog.d(TAG, "Files directory is unwriteable.");
			}

			// Refer to IxtetorOption.IXTETOR_OPTIOIN_LOG_FILE_PATH,
			// IXTETOR_OPTION_PB_FILE_PATH
			if (ACNUtility.isStringEmptyOrNull(logFilePath)) {
				logFilePath = fileDir.getAbsolutePath() + "/" + DEFAULT_LOG_NAME;
			}

			if (ACNUtility.isStringEmptyOrNull(phoneBookFilePath)) {
				// Built from phoneBookFileName, so with nothing set it is roamingpb.dat in the
				// databases directory.
				phoneBookFilePath = mContext.getDatabasePath(phoneBookFileName).getAbsolutePath();
			}
			ACNPhoneBookDb.getInstance().init(phoneBookFilePath);

			if (ACNUtility.isStringEmptyOrNull(SDKFileName)) {
				SDKFileName = "roaming.jar";
			}

			if (ACNUtility.isStringEmptyOrNull(SDKFilePath)) {
				SDKFilePath = "";
			}

			if (ACNUtility.isStringEmptyOrNull(configFileName)) {
				// FilenameUtils.getName keeps only the last path segment, so a custom config path
				// still yields a plain file name.
				configFileName = FilenameUtils.getName(configFilePath);
			}

			return 0;
		}
	}
}
