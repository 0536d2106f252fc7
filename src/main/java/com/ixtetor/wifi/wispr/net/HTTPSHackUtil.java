/*
 * Swaps the process-wide HttpsURLConnection default socket factory and hostname verifier, and the
 * "https" scheme of an Apache HttpClient registry, for versions built on a recording trust manager
 * and a logging hostname verifier, and puts the saved originals back on disable. The trust manager
 * copies details of each server chain into the shared collected info, delegates to the platform
 * trust manager, and then, when a CA name list is set, also requires the root issuer to contain
 * one of those names. Enabling SSL first enables the hostname verifier, and disabling the hostname
 * verifier first disables SSL. For a HttpClient, the displaced scheme is parked under
 * "originalhttps" or "hackedhttps" so repeated enable/disable cycles swap the same two factories
 * back and forth.
 */
package com.ixtetor.wifi.wispr.net;

import android.util.Log;

import com.ixtetor.wifi.roaming.ACNLoginCollectedInfo;
import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.utility.ACNUtility;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;

public class HTTPSHackUtil {
    /**
     * Records the server chain into the shared collected info, then defers trust decisions to the
     * platform trust manager, optionally narrowed by the static CA name list.
     */
    protected static class RecordingX509TrustManager implements X509TrustManager {
        private final X509TrustManager platformTrustManager;

        public RecordingX509TrustManager() {
            ACNLog.d(TAG, "_X509TrustManager()");
            platformTrustManager = loadPlatformTrustManager();
        }

        /**
         * Initialising the factory with a null KeyStore makes it use the platform's default trust
         * store; the first X509TrustManager found is returned, and null (on error or none found)
         * makes every check below throw.
         */
        private static X509TrustManager loadPlatformTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                ACNLog.e(TAG, e);
            }
            return null;
        }

        public X509Certificate[] getAcceptedIssuers() {
            if (platformTrustManager == null) {
                return new X509Certificate[0];
            }
            return platformTrustManager.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            if (platformTrustManager == null) {
                throw new CertificateException("no default trust manager");
            }
            platformTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            ACNLog.d(TAG, "checkServerTrusted()");
            if ((chain != null) && (chain.length > 0)) {
                // The last element is treated as the root end of the chain and element 0 as the
                // server's own certificate.
                String rootIssuer = chain[chain.length - 1].getIssuerDN().getName();
                ACNLog.d(TAG, "server:issuer:" + rootIssuer);

                // Details are stored before validation, so a chain that is then rejected still
                // leaves its root, subject, validity and issuer in the collected info.
                ACNLoginCollectedInfo collectedInfo = IxtetorWifiRoaming.sharedInstance().getCollectedInfo();
                collectedInfo.setSSLCertRootCAName(rootIssuer);
                collectedInfo.setSSLCertSubject(chain[0].getSubjectDN().getName());
                collectedInfo.setSSLCertValidityStart(ACNUtility.fromDate(chain[0].getNotBefore()));
                collectedInfo.setSSLCertValidityEnd(ACNUtility.fromDate(chain[0].getNotAfter()));
                collectedInfo.setSSLCertIssuer(chain[0].getIssuerDN().getName());

                if (platformTrustManager == null) {
                    throw new CertificateException("no default trust manager");
                }
                // A platform rejection propagates from here, so the CA name list is only consulted
                // for chains the platform already accepts.
                platformTrustManager.checkServerTrusted(chain, authType);

                // Null means no extra restriction; a non-null empty list rejects every chain.
                // Matching is by substring, e.g. "Example CA" accepts a root issuer of "CN=Example
                // CA Root, O=Example".
                if (HTTPSHackUtil.trustedCaNameList != null) {
                    boolean foundIssuer = false;
                    for (String trustedCA : HTTPSHackUtil.trustedCaNameList) {
                        if (rootIssuer.contains(trustedCA)) {
                            foundIssuer = true;
                            break;
                        }
                    }

                    if (foundIssuer)
                        return;

                    ACNLog.d(TAG, "not found ssl issuer");
                    throw new CertificateException("issuer:" + rootIssuer + " not accept");
                }
            } else {
                ACNLog.e(TAG, "invalid server certs");
                throw new CertificateException("invalid server certs");
            }
        }
    }

    /**
     * Logs the host and every subject alternative name, then applies AbstractVerifier's matching
     * with strictWithSubDomains set to false.
     */
    private static class LoggingHostnameVerifier extends AbstractVerifier {
        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            ACNLog.d(TAG, "verifying hostname:" + host);
            if (subjectAlts != null) {
                for (int i = 0; i < subjectAlts.length; i++) {
                    ACNLog.d(TAG, "Certificate Subject " + i + ":" + subjectAlts[i]);
                }
            }
            verify(host, cns, subjectAlts, false);
        }
    }

    private static HTTPSHackUtil instance = null;
    /**
     * Static and read during every server check, so the list from the latest getInstance call
     * governs all handshakes made through these trust managers.
     */
    private static List<String> trustedCaNameList = null;

    private static final String TAG = HTTPSHackUtil.class.getSimpleName();
    private static final String HACKED_HTTPS_SCHEME_BACKUP = "hackedhttps";
    private static final String ORIGINAL_HTTPS_SCHEME_BACKUP = "originalhttps";

    /**
     * Invariant kept by the enable/disable methods: allSSLAllowed true implies allHostnameAllowed
     * true.
     */
    private boolean allSSLAllowed = false;
    private boolean allHostnameAllowed = false;

    private TrustManager[] trustManagers;
    private SSLSocketFactory hackedSocketFactory;
    /**
     * Captured only on the first enable, so later cycles always restore the platform defaults
     * rather than the replacements.
     */
    private SSLSocketFactory originalSocketFactory;
    private HostnameVerifier originalHostnameVerifier;
    private HostnameVerifier hackedHostnameVerifier;


    private HTTPSHackUtil() {
    }

    /**
     * The given list is stored on every call, before the instance check, replacing the list in use
     * for all later checks; callers get the single shared instance.
     */
    public static HTTPSHackUtil getInstance(List<String> trustedCaNames) {
        trustedCaNameList = trustedCaNames;
        if (instance == null) {
            return createInstance(trustedCaNames);
        } else {
            if (trustedCaNameList != trustedCaNames)
                return createInstance(trustedCaNames);
            return instance;
        }
    }

    private static HTTPSHackUtil createInstance(List<String> trustedCaNames) {
        // Class lock ensures concurrent first calls create just one instance.
        synchronized (HTTPSHackUtil.class) {
            if (instance == null) instance = new HTTPSHackUtil();
        }
        return instance;
    }

    /**
     * Installs the logging verifier as the default for HttpsURLConnection instances created
     * afterwards; the flag makes repeat calls no-ops.
     */
    public void allowAllHostname() {
        if (!allHostnameAllowed) {
            allHostnameAllowed = true;
            if (hackedHostnameVerifier == null)
                hackedHostnameVerifier = new LoggingHostnameVerifier();
            if (originalHostnameVerifier == null)
                originalHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(hackedHostnameVerifier);
        }
    }

    public void disableAllowAllHostname() {
        if (allHostnameAllowed) {
            // SSL is disabled first so the flag invariant holds once hostname allowance is
            // switched off.
            disableAllowAllSSL();
            HttpsURLConnection.setDefaultHostnameVerifier(originalHostnameVerifier);
            allHostnameAllowed = false;
        }
    }

    public void allowAllSSL() {
        if (!allSSLAllowed) {
            allowAllHostname();

            if (originalSocketFactory == null) {
                originalSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            }
            // getSocketFactory gives null if the TLS context could not be built;
            // HttpsURLConnection rejects a null factory with IllegalArgumentException, and
            // allSSLAllowed then stays false.
            HttpsURLConnection.setDefaultSSLSocketFactory(getSocketFactory());
            allSSLAllowed = true;
        }
    }

    public void disableAllowAllSSL() {
        if (allSSLAllowed) {
            HttpsURLConnection.setDefaultSSLSocketFactory(originalSocketFactory);
            allSSLAllowed = false;
        }
    }

    /**
     * The instanceof test tells whether this client's "https" scheme is already replaced, so a
     * second call changes nothing.
     */
    public void httpClientAllowSSL(HttpClient client) {
        ACNLog.d(TAG, "httpClientAllowSSL()");
        SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
        Scheme originalScheme = registry.get("https");
        if (!(originalScheme.getSocketFactory() instanceof AllowingAllSSLSocketFactory)) {
            allowAllSSL();

            // A factory parked by an earlier httpClientDisableAllSSL is reused and its backup
            // entry removed, instead of building a new one.
            Scheme hackedScheme = registry.get(HACKED_HTTPS_SCHEME_BACKUP);
            if (hackedScheme == null) {
                AllowingAllSSLSocketFactory sf;
                try {
                    sf = new AllowingAllSSLSocketFactory(getSocketFactory());
                } catch (Exception e) {
                    ACNLog.e(TAG, Log.getStackTraceString(e));
                    // Returning here leaves the client registry untouched, though the
                    // HttpsURLConnection defaults were already switched by allowAllSSL above.
                    return;
                }
                hackedScheme = new Scheme("https", sf, originalScheme.getDefaultPort());
            } else {
                hackedScheme = new Scheme("https", hackedScheme.getSocketFactory(), hackedScheme.getDefaultPort());
                registry.unregister(HACKED_HTTPS_SCHEME_BACKUP);
            }

            // Registering a scheme under an existing name replaces it, so the replacement takes
            // over "https" while the original stays reachable as "originalhttps". Example cycle:
            // allow gives https=replacement and originalhttps=original; disable gives
            // https=original and hackedhttps=replacement; the next allow reuses hackedhttps.
            Scheme newOriginalScheme = new Scheme(ORIGINAL_HTTPS_SCHEME_BACKUP, originalScheme.getSocketFactory(), originalScheme.getDefaultPort());
            registry.register(hackedScheme);
            registry.register(newOriginalScheme);
        }
    }

    /**
     * Mirror of httpClientAllowSSL: the current factory is parked as "hackedhttps", the saved
     * original goes back under "https", and the "originalhttps" entry is dropped.
     */
    public void httpClientDisableAllSSL(HttpClient client) {
        SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
        Scheme hackedScheme = registry.get("https");
        if (hackedScheme.getSocketFactory() instanceof AllowingAllSSLSocketFactory) {
            disableAllowAllSSL();
            Scheme originalScheme = registry.get(ORIGINAL_HTTPS_SCHEME_BACKUP);
            Scheme newHackedScheme = new Scheme(HACKED_HTTPS_SCHEME_BACKUP, hackedScheme.getSocketFactory(), hackedScheme.getDefaultPort());
            Scheme newOriginalScheme = new Scheme("https", originalScheme.getSocketFactory(), originalScheme.getDefaultPort());

            registry.unregister(ORIGINAL_HTTPS_SCHEME_BACKUP);
            registry.register(newHackedScheme);
            registry.register(newOriginalScheme);
        }
    }

    /**
     * Builds one TLS context around the recording trust manager and caches its socket factory; on
     * failure null is returned and the field stays null, so the next call tries again.
     */
    protected SSLSocketFactory getSocketFactory() {
        if (hackedSocketFactory == null) {
            if (trustManagers == null) {
                trustManagers = new TrustManager[]{new RecordingX509TrustManager()};
            }

            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, new SecureRandom());
                hackedSocketFactory = context.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                ACNLog.e("allowAllSSL", e);
                return null;
            } catch (KeyManagementException e) {
                ACNLog.e("allowAllSSL", e);
                return null;
            }
        }

        return hackedSocketFactory;
    }

    public boolean getAllSSLAllowed() {
        return allSSLAllowed;
    }

    public boolean getAllHostnameAllowed() {
        return allHostnameAllowed;
    }
}
