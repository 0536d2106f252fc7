/*
 * Holds the SSL certificate details gathered during one login. ACNQoSHelper copies all five into
 * the login QoS record when that record is updated.
 */
package com.ixtetor.wifi.roaming;

/**
 * What a login collects on its way: the details of the hotspot's SSL certificate.
 */
public class ACNLoginCollectedInfo {
	private String sslCertRootCAName;
	private String sslCertSubject;
	private String sslCertValidityStart;
	private String sslCertValidityEnd;
	private String sslCertIssuer;

	/**
	 * Resets every field to null; a login record updated after this carries no certificate keys,
	 * since org.json drops null values.
	 */
	public void clear() {
		sslCertRootCAName = null;
		sslCertSubject = null;
		sslCertValidityStart = null;
		sslCertValidityEnd = null;
		sslCertIssuer = null;
	}

	public String getSSLCertRootCAName() {
		return sslCertRootCAName;
	}

	public void setSSLCertRootCAName(String rootCAName) {
		sslCertRootCAName = rootCAName;
	}

	public String getSSLCertSubject() {
		return sslCertSubject;
	}

	public void setSSLCertSubject(String subject) {
		sslCertSubject = subject;
	}

	public String getSSLCertValidityStart() {
		return sslCertValidityStart;
	}

	public void setSSLCertValidityStart(String validityStart) {
		sslCertValidityStart = validityStart;
	}

	public String getSSLCertValidityEnd() {
		return sslCertValidityEnd;
	}

	public void setSSLCertValidityEnd(String validityEnd) {
		sslCertValidityEnd = validityEnd;
	}

	public String getSSLCertIssuer() {
		return sslCertIssuer;
	}

	public void setSSLCertIssuer(String issuer) {
		sslCertIssuer = issuer;
	}
}
