/*
 * Collects shared constants: file names for the phonebook, the logoff configuration and two logs,
 * property keys for the SSID, logoff URL and timestamp, and a byte limit for the log size.
 */
package com.ixtetor.wifi.wispr.roaming;

public class RoamingConstants {
    
    /**
     * The phonebook file name
     */
    public static final String PHONEBOOK_FILE_PATH = "roaming.dat";
    
    public static final String KEY_PROPERTY_SSID = "ssid";
    public static final String KEY_PROPERTY_LOGOFF_URL = "logoff_url";
    public static final String KEY_PROPERTY_DATETIME = "datetime";
    public static final String LOGOFF_CONFIG_FILE_PATH = "logoff_info";
    //the max size of log file 2MB
    public static final int LOG_MAX_SIZE = 2097152;
    public static final String LOG_GENERAL = "roaming.log";
    public static final String LOG_WISPR_PROCESS = "roaming_se.dat";
}
