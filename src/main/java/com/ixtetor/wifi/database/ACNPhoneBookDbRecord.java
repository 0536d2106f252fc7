/*
 * Copies one PhoneBook row out of a cursor into fields, so the record stays usable after the
 * cursor closes. ACNPhoneBookDb builds it, through the package-private constructor, and supplies
 * the optional checking pages that it queries by SSID.
 */
package com.ixtetor.wifi.database;

import android.database.Cursor;

import com.ixtetor.wifi.roaming.data.ACNCheckingPage;

import java.util.List;

/**
 * One row of the phone book: the hotspot of one SSID.
 */
public class ACNPhoneBookDbRecord {
	private String mSSID;
	private String mOperatorName;
	private String mFullName;
	private String mCountryName;
	private int mRetailRate;
	private String mWepKey;
	private int mRoamingPriority;
	private String mAuthType;
	private String mCheckingPage;
	private String mCheckingPageContent;
	private String mUserAgent;
	/**
	 * The list as passed by the caller.
	 */
	private List<ACNCheckingPage> mOptionalCheckingPages;

	/**
	 * The cursor must be positioned on a row; getColumnIndexOrThrow throws
	 * IllegalArgumentException when a column is missing from the table.
	 */
	ACNPhoneBookDbRecord(Cursor cursor, List<ACNCheckingPage> optionalCheckingPages) {
		mSSID = cursor.getString(cursor.getColumnIndexOrThrow("SSID"));
		// The CustomerName column becomes the operator name.
		mOperatorName = cursor.getString(cursor.getColumnIndexOrThrow("CustomerName"));
		mFullName = cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
		mCountryName = cursor.getString(cursor.getColumnIndexOrThrow("CountryName"));
		mRetailRate = cursor.getInt(cursor.getColumnIndexOrThrow("RetailRate"));
		mWepKey = cursor.getString(cursor.getColumnIndexOrThrow("WepKey"));
		mRoamingPriority = cursor.getInt(cursor.getColumnIndexOrThrow("RoamingPriority"));
		mAuthType = cursor.getString(cursor.getColumnIndexOrThrow("AuthType"));
		mCheckingPage = cursor.getString(cursor.getColumnIndexOrThrow("CheckingPage"));
		mCheckingPageContent = cursor.getString(cursor.getColumnIndexOrThrow("CheckingPageContent"));
		mUserAgent = cursor.getString(cursor.getColumnIndexOrThrow("UserAgent"));
		mOptionalCheckingPages = optionalCheckingPages;
	}

	public String getSSID() {
		return mSSID;
	}

	public String getOperatorName() {
		return mOperatorName;
	}

	public String getFullName() {
		return mFullName;
	}

	public String getCountryName() {
		return mCountryName;
	}

	public int getRetailRate() {
		return mRetailRate;
	}

	public String getWepKey() {
		return mWepKey;
	}

	public int getRoamingPriority() {
		return mRoamingPriority;
	}

	public String getAuthType() {
		return mAuthType;
	}

	public String getCheckingPage() {
		return mCheckingPage;
	}

	public String getCheckingPageContent() {
		return mCheckingPageContent;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public List<ACNCheckingPage> getOptionalCheckingPages() {
		return mOptionalCheckingPages;
	}
}
