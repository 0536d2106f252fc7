/*
 * Chooses, per SSID, between the phone-book checking page and the configured default checking
 * page. The choice is a flag stored under the SSID itself in a private preferences file, and it
 * defaults to the phone-book page. reverseCheckUrlPriority flips the flag so the next lookup uses
 * the other source. When the phone book has no record for the SSID, the configured page is used
 * whatever the flag says.
 */
package com.ixtetor.wifi.wispr;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixtetor.wifi.database.ACNConfigDb;
import com.ixtetor.wifi.database.ACNPhoneBookDb;
import com.ixtetor.wifi.database.ACNPhoneBookDbRecord;
import com.ixtetor.wifi.roaming.data.ACNCheckingPage;
import com.ixtetor.wifi.utility.ACNLog;

import java.net.URI;
import java.net.URISyntaxException;

/**
 This is the class to store some simple user preferences using Android shared preferences.

 **/

public class ACNWISPrSharedPreference {
    private final static String TAG = ACNWISPrSharedPreference.class.getSimpleName();
    private final static String PREFERENCE_FILE_NAME = "wisprsharedpreference";

    /**
     * Any stored value other than PREFER_PB_CHECK_URL selects the configured page.
     */
    private final static String PREFER_PB_CHECK_URL = "0";  // use phon book checking page
    private final static String PREFER_CFG_CHECK_URL = "1";  // use configuration checking page

    Context mContext;

    /**
     * Constructor
     *
     */
    public ACNWISPrSharedPreference(Context context) {
        mContext = context;
    }

    /**
     * Reverse (one or zero) the currently preferred checing page.
     *
     * @return - true: successful  false: failed
     */
    public boolean reverseCheckUrlPriority(String SSID) {
        boolean result = false;
        if (TextUtils.isEmpty(SSID)) {
            return result;
        }

        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (sp == null) {
            ACNLog.e(TAG, "Can not get shared preference file to store WISPr prefer URL");
            return result;
        }

        // check current prefer from shared preference
        String currentPreferOne = sp.getString(SSID, PREFER_PB_CHECK_URL);

        SharedPreferences.Editor editor = sp.edit();
        if (currentPreferOne.equalsIgnoreCase(PREFER_PB_CHECK_URL)) {
            editor.putString(SSID, PREFER_CFG_CHECK_URL);  // reverse the prefer
        } else {
            editor.putString(SSID, PREFER_PB_CHECK_URL);  // reverse the prefer
        }
        boolean commitResult = editor.commit();

        if (commitResult == true) {
            result = true;
        }
        return result;
    }

    /**
     * Throws URISyntaxException when the phone-book checking page string is not a valid URI.
     */
    public ACNCheckingPage getPreferredCheckingPage(String SSID) throws URISyntaxException {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        // User phone book URL firstly
        ACNPhoneBookDbRecord pbRecord = ACNPhoneBookDb.getInstance().getRecord("SSID", SSID);
        if (pbRecord == null) {
            return ACNConfigDb.getInstance().getDefaultCheckingPage();
        } else {
            // Get preferred checking page from shared preference
            String preferred;
            if (sp == null) {
                ACNLog.e(TAG, "Can not get shared preference file of stored WISPr check url");
                preferred = PREFER_PB_CHECK_URL;
            } else if (!TextUtils.isEmpty(SSID)) {
                try {
                    preferred = sp.getString(SSID, PREFER_PB_CHECK_URL);
                } catch (ClassCastException e) {
                    ACNLog.e(TAG, "ClassCastException: " + e);
                    preferred = PREFER_PB_CHECK_URL;
                }
            } else {
                // With an empty SSID no per-SSID flag can be read, so the configured page is
                // chosen.
                preferred = PREFER_CFG_CHECK_URL;
            }

            if (preferred.equalsIgnoreCase(PREFER_PB_CHECK_URL)) {
                String pbURIstr = pbRecord.getCheckingPage();
                URI pbURI = new URI(pbURIstr);
                String checkPageContent = pbRecord.getCheckingPageContent();
                return new ACNCheckingPage(pbURI, checkPageContent);
            } else {
                return ACNConfigDb.getInstance().getDefaultCheckingPage();
            }
        }
    }
}
