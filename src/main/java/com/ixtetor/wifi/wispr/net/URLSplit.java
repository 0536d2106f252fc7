/*
 * Parses a URL string once, in the constructor, into host, path, query, protocol and port, and
 * splits the text after the first "?" into a key/value Hashtable. Any parse exception is caught
 * and logged, leaving the string fields null, the port 0 and the table empty.
 */
package com.ixtetor.wifi.wispr.net;

import com.ixtetor.wifi.utility.ACNLog;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class URLSplit {
    private static final String TAG = "URLSplit";

    /**
     * Starts empty so getParameters never returns null, even when parsing fails or there is no
     * query.
     */
    Hashtable searchparms = new Hashtable();

    String _strURL;            // URL        "http://203.0.113.10:7400/hotspot/login.html?uamip=203.0.113.1"
    String _strQueryString;    // Query String        "uamip=203.0.113.1"
    String _strFile;        //Extracted File path        "/hotspot/login.html"
    String _strProtocol;    // Protocol        "http"
    String _strServer;                        // Host Name            "203.0.113.10"
    int _nPort;

    public URLSplit(String strCompleteURL) {
        try {
            _strURL = strCompleteURL;
            URL _url = new URL(strCompleteURL);

            _strServer = _url.getHost();
            _strFile = _url.getPath();
            _strQueryString = _url.getQuery();
            _strProtocol = _url.getProtocol();
            _nPort = _url.getPort();
            if (-1 == _nPort)
                _nPort = _url.getDefaultPort();

            process();
        } catch (Exception ex) {
            ACNLog.d(TAG, ex.getMessage());
        }
    }

    private void process() {
        String completeURL = _strURL;
        ACNLog.d(TAG, "Complete URL: " + completeURL);

        // Works on the raw string, not the parsed query, so values are not percent-decoded and a
        // fragment stays attached, e.g. "?a=1#x" stores a as "1#x".
        if (completeURL.indexOf("?") > -1) {
            String searchURL = completeURL.substring(completeURL.indexOf("?") + 1);
            ACNLog.d(TAG, "Search URL: " + searchURL);
            StringTokenizer st = new StringTokenizer(searchURL, "&");
            while (st.hasMoreTokens()) {
                String searchValue = st.nextToken();
                ACNLog.d(TAG, "value :" + searchValue);
            }
            initHashtable(searchURL);

            dumpHashtable();
        }
    }

    private void initHashtable(String search) {
        searchparms = new Hashtable();
        // StringTokenizer skips empty segments, so "a=1&&b=2" yields just a and b.
        StringTokenizer st1 = new StringTokenizer(search, "&");

        while (st1.hasMoreTokens()) {
            // The key ends at the first "=" and the value is the rest. For example, "a=b=c" stores
            // a -> "b=c", and "a" alone stores a -> "". A later duplicate key replaces the earlier
            // one.
            StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "=");
            if (st2.hasMoreTokens()) {
                String key = st2.nextToken();
                String value = "";
                if (st2.hasMoreTokens())
                    value = st2.nextToken("").substring(1);

                searchparms.put(key, value);
            }
        }
    }

    public void dumpHashtable() {

        Enumeration keys = searchparms.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
        }
    }

    public int getPort() {
        return _nPort;
    }

    public String getServer() {
        return _strServer;
    }

    public String getFile() {
        return _strFile;
    }

    public String getQueryString() {
        return _strQueryString;
    }

    public String getProtocol() {
        return _strProtocol;
    }

    /**
     * Returns the live table, keyed and valued by String, so caller changes affect this object.
     */
    public Hashtable getParameters() {
        return searchparms;
    }

}
