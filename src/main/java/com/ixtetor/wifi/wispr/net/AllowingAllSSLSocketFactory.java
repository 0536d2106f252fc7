package com.ixtetor.wifi.wispr.net;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The Apache client's SSL socket factory on top of the socket factory that HTTPSHackUtil builds,
 * with the standard, non-strict host name check.
 */
public class AllowingAllSSLSocketFactory extends SSLSocketFactory {

	public AllowingAllSSLSocketFactory(javax.net.ssl.SSLSocketFactory socketFactory)
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
		super(socketFactory);
		// The browser-compatible check lets a wildcard cover several subdomain levels, unlike the
		// strict one.
		setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}
}
