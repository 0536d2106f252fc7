/*
 * Wraps a WISPrController to activate, log in, log off and abort a login, and turns most
 * exceptions from the controller into integer result codes. Login and logoff each set a volatile
 * flag for as long as they run, so a second call made meanwhile returns 1041, and each clears its
 * flag in a finally block. When QoS is enabled in the config database, both methods add a QoS
 * record before calling the controller and update it afterwards with the elapsed seconds and the
 * result. A login that returns 0 saves a session cookie, and logoff needs a cookie from the same
 * manager.
 */
package com.ixtetor.wifi.wispr.roaming;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixtetor.wifi.android.qos.ACNLoginQoSInfo;
import com.ixtetor.wifi.android.qos.ACNLogoffQoSInfo;
import com.ixtetor.wifi.android.qos.ACNQoSHelper;
import com.ixtetor.wifi.cookie.ACNCookieManager;
import com.ixtetor.wifi.cookie.ACNSessionCookie;
import com.ixtetor.wifi.database.ACNConfigDb;
import com.ixtetor.wifi.database.ACNPhoneBookDb;
import com.ixtetor.wifi.roaming.ACNLoginCollectedInfo;
import com.ixtetor.wifi.roaming.ActivationResponse;
import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.wispr.WISPrController;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class WifiRoaming {
    private String TAG = "WifiRoaming";
    /**
     * True while a login runs; login checks and sets it under synchronized(this), and
     * isConnecting() reads it without a lock.
     */
    private volatile boolean isConnecting;
    /**
     * True while a logoff runs; logoff checks and sets it without synchronization.
     */
    private volatile boolean isDisconnecting;
    private WISPrController mWispr = null;
    
    public WifiRoaming() {
        mWispr = new WISPrController();
    }
    
    public boolean isConnecting() {
        return isConnecting;
    }
    
    public boolean isDisconnecting() {
        return isDisconnecting;
    }
    
    /**
     * Passes the call straight to the controller, so IOException and URISyntaxException reach the
     * caller instead of becoming result codes.
     */
    public ActivationResponse activate(String ssid, URI activationUri,
            int timeoutInSeconds, ACNLoginCollectedInfo loginInfo,
            int maxRedirectNum) throws IOException, URISyntaxException {
        return mWispr.doActivate(ssid, activationUri, timeoutInSeconds, loginInfo,
                maxRedirectNum);
    }
    
    public int login(String ssid, String userName, String password,
            int maxLoginTimeoutMilliSec,
            ACNLoginCollectedInfo loginInfo){
        String exceptionInfo = "No Exception";
        // 1000 is the default code, used both for missing arguments and for failures that fit no
        // other code.
        int result = 1000;
        ACNLog.d(TAG, "Do login, remain time: " + maxLoginTimeoutMilliSec);
        // Arguments are checked in this order before any flag, cookie or QoS record is touched: a
        // non-positive timeout gives 1035, a null loginInfo 1028, an empty SSID, user name or
        // password 1000, and an SSID the phonebook does not mark as a partner 1029.
        if (maxLoginTimeoutMilliSec <= 0) {
            result = 1035;
            return result;
        }
        if (loginInfo == null) {
            result = 1028;
            return result;
        }
        if (TextUtils.isEmpty(ssid)) {
            result = 1000;
            ACNLog.d(TAG, "SSID in customer info is null, can not do login");
            return result;
        }
        if (TextUtils.isEmpty(userName)) {
            result = 1000;
            ACNLog.d(TAG, "user name is null, can not do login");
            return result;
        }
        if (TextUtils.isEmpty(password)) {
            result = 1000;
            ACNLog.d(TAG, "Password is null, can not do login");
            return result;
        }
        boolean isPartner = ACNPhoneBookDb.getInstance().isPartner(ssid);
        if (!isPartner) {
            result = 1029;
            return result;
        }
        
        // The flag is checked and set in one locked step, so only one caller gets past this point.
        // A second concurrent login returns 1041 and leaves the flag alone.
        synchronized (this) {
            if (isConnecting) {
                result = 1041;
                ACNLog.d(TAG, "login already, ignored this login");
                return result;
            }
            isConnecting = true;
        }
        
        // The cookie is built before the attempt so its attempt time marks the start, but it is
        // saved only if the result is 0.
        ACNSessionCookie cookie = new ACNSessionCookie();
        cookie.setSSID(ssid);
        cookie.setUsername(userName);
        cookie.setAttemptTime(System.currentTimeMillis());

        // These stay null or 0 when QoS is disabled; the finally block checks isQosEnabled again
        // and uses them only when it is true.
        ACNLoginQoSInfo loginQosInfo = null;
        Context context = null;
        long startTime = 0;
        if (ACNConfigDb.getInstance().isQosEnabled()) {
            loginQosInfo = new ACNLoginQoSInfo();
            context = IxtetorWifiRoaming.sharedInstance().getContext();
            ACNQoSHelper.addLoginQosInfo(context, ssid, cookie, userName,
                    loginQosInfo);
            startTime = SystemClock.elapsedRealtime();
        }
        
        try {
            result = mWispr.login(ssid, userName, password,
                            maxLoginTimeoutMilliSec, loginInfo);
        } catch (SSLException exception) {
            result = 1056;
            exceptionInfo = "login failed with exception: " + exception;
        } catch (IOException exception) {
            exceptionInfo = "login failed with exception: " + exception;
            // Socket and unknown-host errors give 1009, a socket timeout gives 1035 (the same code
            // as a used-up time budget), a malformed URL gives 1022, and any other IOException
            // gives 1000.
            if (exception instanceof SocketException) {
                result = 1009;
            } else if (exception instanceof UnknownHostException) {
                result = 1009;
            } else if (exception instanceof SocketTimeoutException) {
                result = 1035;
            } else if (exception instanceof MalformedURLException) {
                result = 1022;
            } else {
                result = 1000;
            }
        } catch (URISyntaxException e) {
            result = 1022;
            exceptionInfo = "login failed with exception: " + e;
            ACNLog.e(TAG, e);
        } catch (Exception e) {
            result = 1000;
            exceptionInfo = "login failed with exception: " + e;
            ACNLog.e(TAG, e);
        } finally {
            // Cleared on every outcome, including an exception, so a failed attempt does not block
            // later logins.
            isConnecting = false;
            ACNLog.i(TAG, exceptionInfo);
            ACNLog.i(TAG, "login result:" + result);
            if (ACNConfigDb.getInstance().isQosEnabled()) {
                long endTime = SystemClock.elapsedRealtime();
                // The cast applies to the long difference before the division, so the seconds are
                // truncated: 2500 ms elapsed gives 2500 / 1000 = 2.
                int duration = (int) (endTime - startTime) / 1000;
                ACNQoSHelper.updateLoginQosInfo(context, duration, result,
                        exceptionInfo, loginQosInfo);
    
            }
            // a result of 0 means the login succeeded
            if (result == 0) {
                // Both wall-clock and since-boot connect times are stored with the cookie.
                cookie.setConnectedTime(System.currentTimeMillis());
                cookie.setConnectedTimeSinceBoot(SystemClock.elapsedRealtime());
                ACNCookieManager.getInstance().saveCookie(cookie);
            }
        }
        return result;
    }
    
    public int logoff(int timeoutMilliSec) {
        int result = 1000;
        ACNLog.d(TAG, "Do logoff...");
        // A logoff that is already running makes this call return 1041.
        if (isDisconnecting) {
            result = 1041;
            ACNLog.d(TAG, "logoff already, ignored this logoff");
            return result;
        }
        // With no stored session cookie there is nothing to log off, so 1024 is returned before
        // the flag is set.
        ACNSessionCookie cookie = ACNCookieManager.getInstance().getCookie();
        if (cookie == null) {
            result = 1024;
            return result;
        }
        isDisconnecting = true;
        
        ACNLogoffQoSInfo logoffInfo = null;
        long startTime = 0;
        if (ACNConfigDb.getInstance().isQosEnabled()) {
            logoffInfo = new ACNLogoffQoSInfo();
            Context context = IxtetorWifiRoaming.sharedInstance().getContext();
            ACNQoSHelper.addLogoffQosInfo(context, cookie, cookie.getUsername(),
                    logoffInfo);
            startTime = SystemClock.elapsedRealtime();
        }
        
        try {
            result = mWispr.logoff(timeoutMilliSec);
        } catch (IOException exception) {
            // IOExceptions map to the same codes as in login; ProtocolException is tested on its
            // own but also gives 1000.
            ACNLog.d(TAG, "login failed with exception: " + exception);
            ACNLog.d(TAG, exception);
            if (exception instanceof SocketException) {
                result = 1009;
            } else if (exception instanceof UnknownHostException) {
                result = 1009;
            } else if (exception instanceof SocketTimeoutException) {
                result = 1035;
            } else if (exception instanceof MalformedURLException) {
                result = 1022;
            } else if (exception instanceof ProtocolException) {
                result = 1000;
            } else {
                result = 1000;
            }
        } catch (URISyntaxException e) {
            result = 1022;
            ACNLog.d(TAG, e);
        } catch (Exception e) {
        } finally {
            // Any other exception is swallowed and result keeps its initial 1000, because the
            // assignment from the controller never happened. The flag is cleared in every case.
            isDisconnecting = false;
            if (ACNConfigDb.getInstance().isQosEnabled()) {
                long endTime = SystemClock.elapsedRealtime();
                int duration = (int) (endTime - startTime) / 1000;
                ACNQoSHelper
                        .updateLogoffQosInfo(duration, result, logoffInfo);
            }
            ACNLog.i(TAG, "Logoff result code: " + result);
        }
        return result;
    }

    /**
     * Asks the controller to abort a login without touching isConnecting. IOExceptions map to the
     * same codes as in logoff, and any other exception leaves the result at 1000.
     */
    public int loginAbort(int timeoutInSeconds) {
        int result = 1000;
        try {
            result = mWispr.loginAbort(timeoutInSeconds);
        } catch (IOException exception) {
            ACNLog.d(TAG, "login failed with exception: " + exception);
            ACNLog.d(TAG, exception);
            if (exception instanceof SocketException) {
                result = 1009;
            } else if (exception instanceof UnknownHostException) {
                result = 1009;
            } else if (exception instanceof SocketTimeoutException) {
                result = 1035;
            } else if (exception instanceof MalformedURLException) {
                result = 1022;
            } else if (exception instanceof ProtocolException) {
                result = 1000;
            } else {
                result = 1000;
            }
        } catch (Exception e) {
        }
        return result;
    }
}
