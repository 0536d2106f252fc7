package com.ixtetor.wifi.wispr.net;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies that hosts set on URL connections, and gives them back to the same hosts.
 */
public class CookieManager {
	private static final CookieManager instance = new CookieManager();

	/**
	 * The JDK store with its default policy, which takes cookies only from the original server.
	 * Cookies live in memory for as long as the process runs.
	 */
	private final java.net.CookieManager mStore = new java.net.CookieManager();

	private CookieManager() {
	}

	public static CookieManager getInstance() {
		return instance;
	}

	/**
	 * Adds the stored cookies for the connection's URL to its request; call before connecting.
	 */
	public void setCookies(URLConnection conn) throws IOException {
		// An empty header map is passed because the store needs none to pick the Cookie headers.
		Map<String, List<String>> cookies = mStore.get(toURI(conn), Collections.<String, List<String>> emptyMap());
		for (Map.Entry<String, List<String>> header : cookies.entrySet()) {
			for (String value : header.getValue()) {
				conn.addRequestProperty(header.getKey(), value);
			}
		}
	}

	/**
	 * Stores the cookies that the connection's response sets.
	 */
	public void storeCookies(URLConnection conn) throws IOException {
		// getHeaderFields connects if needed; the store keeps only the Set-Cookie headers among
		// them.
		mStore.put(toURI(conn), conn.getHeaderFields());
	}

	private static URI toURI(URLConnection conn) throws IOException {
		try {
			return conn.getURL().toURI();
		} catch (URISyntaxException e) {
			// Wrapped so that callers handle a single exception type.
			throw new IOException(e);
		}
	}
}
