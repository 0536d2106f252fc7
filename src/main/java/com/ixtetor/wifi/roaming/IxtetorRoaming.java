/*
 * The client-facing contract of the SDK. In the example, a session runs moduleInit,
 * notifyNetworkState, phone book queries, selectHotspotInfo, login, logoff, uploadQoS, getSDKLog
 * and moduleRelease, in that order. getContext and getCollectedInfo also serve the SDK itself: the
 * QoS and cookie stores find their files through the context, and login QoS records read the
 * collected certificate details.
 */
package com.ixtetor.wifi.roaming;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * What the SDK offers a client application; IxtetorWifiRoaming.sharedInstance() gives it.
 */
public interface IxtetorRoaming {

	int moduleInit(Context context);

	int moduleRelease();

	int setOption(IxtetorOption option, boolean value);

	int setOption(IxtetorOption option, String value);

	int setOption(IxtetorOption option, IxtetorLogLevel value);

	int setOption(IxtetorOption option, int value);

	IxtetorPhoneBookInfo getPhoneBookInfo();

	IxtetorSDKInfo getSDKInfo();

	InputStream getSDKLog();

	String getLogFile();

	IxtetorHotspotInfo getHotspotInfo(String SSID);

	/**
	 * The example passes scan entries with only the SSID and RSSI set, and reads the SSID and
	 * operator name of the result.
	 */
	IxtetorHotspotInfo selectHotspotInfo(List<IxtetorHotspotInfo> hotspots);

	List<String> getRegionList();

	List<String> getOperatorList();

	List<String> getSupportedSSID();

	List<IxtetorHotspotInfo> getHotspotInfoByOperatorName(String operatorName);

	List<IxtetorHotspotInfo> getHotspotInfoByRegionName(String regionName);

	ActivationResponse activate(String SSID, URI serverURI, int timeout, ACNLoginCollectedInfo collectedInfo,
			int maxRedirectCount) throws IOException, URISyntaxException;

	int login(String SSID, String userName, String password);

	int logoff();

	int loginAbort();

	boolean isInternetConnectedViaWiFi();

	boolean isInternetConnect(String checkingPageURL, String userAgent, String checkPageContent, int timeout);

	/**
	 * The example calls this as (1, 1, false) and then polls getSupportedSSID until it is
	 * non-empty.
	 */
	void notifyNetworkState(int networkType, int networkState, boolean enableBroadcast);

	int upgrade();

	int configPEAP(String SSID, String userName, String password);

	void uploadQoS();

	/**
	 * ACNQoSHelper reads this each time it updates a login record.
	 */
	ACNLoginCollectedInfo getCollectedInfo();

	/**
	 * ACNQoSRecordManager and ACNCookieManager resolve their files and preferences through this
	 * context.
	 */
	Context getContext();
}
