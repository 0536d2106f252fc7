package com.ixtetor.wifi.wispr.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.ixtetor.wifi.roaming.IxtetorWifiRoaming;
import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.wispr.PageResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends one GET or POST through the chosen framework. The last call's status code and Location
 * header are kept in fields, so each call overwrites them.
 */
public class ACNHttpClient {
	public static enum HttpFramework{APACHE_DEFAULT_CLIENT, ANDROID_DEFAULT_CLIENT, URL_CONNECTION};
	
	/**
	 * Zero means no status line has been read yet for the current call.
	 */
	private int statusCode = 0;//the status code in the http response.
	private String TAG = "HttpClient";
	private String mUserAgent; //user agent string to be used in http request
	/**
	 * Null when the last response carried no Location header.
	 */
	private String mLocation; //if URI has a new location, the location 
	private static String CONTENT_TYPE_URLENCODED
	= "application/x-www-form-urlencoded";
	
	/**
	 * Constructor. Specifies the user agent string to use in http request header
	 * @param ua user agent string
	 */
	public ACNHttpClient(String ua)
	{
		mUserAgent = ua;
	}
	
	/**
	 * @return the status code in the http response.
	 */
	public int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * @return the location URI contained in the response header
	 */
	public String getMovedLocation() {
		return mLocation;
	}
	
	/**
	 * @return the user agent string being used
	 */
	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * @param ua the user agent string to set
	 */
	public void setUserAgent(String ua) {
		mUserAgent = ua;
	}
	
	/**
	 * send the request with specific http frame work
	 * @param uri URI to get, cannot be null
	 * @param verb "GET" or "POST" only
	 * @param body the body of the POST, or null if "GET"
	 * @param timeout the socket connection and drop time
	 * @param redirect whether HTTP redirect is automatically followed or not
	 * @param framework the http frame work to use
	 * @return PageResult containing the URI, response headers and body
	 * @throws IOException Error with protocol or connection
	 */
	public PageResult doHttp(URI uri, String verb, String body, int timeout,
			boolean redirect, HttpFramework framework, boolean checkSSL, List<String> trustedCaNames) throws IOException
	{
		// A timeout of 0 or less gives null before any logging or network work.
		if (timeout <= 0) {
	    	return null;
	    }

	    // cap the timeout at 20 seconds
	    if (timeout > 20000) timeout = 20000;
	    // Cleared before each request so a failed or Location-less response does not expose the
	    // previous call's values.
	    statusCode = 0;
	    mLocation = null;
	    
	    // Needs IxtetorWifiRoaming's shared instance to hold a context; otherwise this throws
	    // before any request is sent.
	    logNetworkInfo();
	    // Both client frameworks share one method. Any other value, null included, takes the
	    // HttpURLConnection route.
	    if(framework == HttpFramework.APACHE_DEFAULT_CLIENT || framework == HttpFramework.ANDROID_DEFAULT_CLIENT) {
			return doHttpByUsingHttpClient(uri, verb, body, timeout, redirect, framework, checkSSL, trustedCaNames);
		} else {
			if(checkSSL) {
				ACNLog.d(TAG, "check ssl certificatte for URLConnection");
				HTTPSHackUtil.getInstance(trustedCaNames).disableAllowAllSSL();
			} else {
				ACNLog.d(TAG, "allow all ssl certificatte for URLConnection");
				HTTPSHackUtil.getInstance(trustedCaNames).allowAllSSL();//disable ssl checking
			}
			
			return doHttpByUsingURLConnection(uri, verb, body, timeout, redirect);
		}
	}
	
	
	/**
	 * send http request with URLConnection support before GINGERBREAD version
	 * @param uri URI to get, cannot be null
	 * @param verb "GET" or "POST" only
	 * @param body the body of the POST, or null if "GET"
	 * @param timeout the socket connection and drop time
	 * @param redirect whether HTTP redirect is automatically followed or not
	 * @return PageResult containing the URI, response headers and body
	 * @throws IOException Error with protocol or connection
	 */
	
	private PageResult doHttpByUsingURLConnectionBeforeGINGERBREAD(URI uri, String verb, String body, int timeout,
            boolean redirect) throws IOException {
        // Only this pre-Gingerbread path copies stored cookies onto the connection before it opens
        // and stores them after the response. The newer path does neither.
        CookieManager cookieManager = CookieManager.getInstance();
        
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        cookieManager.setCookies(conn);
        conn.setUseCaches(false);
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Expires", "-1");
        conn.setRequestProperty("User-Agent", mUserAgent);

        // Half the budget goes to connecting and half to reading. The +1 keeps the value from
        // being 0, which HttpURLConnection treats as no timeout. 20000 gives 10001 each, and 1
        // gives 1 each.
        conn.setConnectTimeout(timeout / 2 + 1);
        conn.setReadTimeout(timeout / 2 + 1);
        conn.setInstanceFollowRedirects(redirect);

        // For POST the body must be non-null and is encoded with the platform default charset.
        // Writing it opens the connection, so connect() is only needed for GET.
        if (verb.equalsIgnoreCase("POST")) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type",
            	CONTENT_TYPE_URLENCODED);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes());
            out.flush();
            out.close();
        } else {
            conn.connect();
        }

        // Runs after the request is sent, so it sees this response.
        cookieManager.storeCookies(conn);
        statusCode = conn.getResponseCode();
        mLocation = conn.getHeaderField("Location");
        ACNLog.d(TAG, "<<<<<<<<<HTTP Response from server: " + uri);

        // Page text layout here is the status code and message, CRLF, each header as "name: value"
        // plus CRLF, then two more CRLFs before the body.
        StringWriter sw = new StringWriter();
        sw.write(String.valueOf(conn.getResponseCode()));
        sw.write(" ");
        sw.write(conn.getResponseMessage());
        ACNLog.d(TAG, conn.getResponseCode()
                + " " + conn.getResponseMessage());
        sw.write("\r\n");
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers != null) {
			for (Iterator<Map.Entry<String, List<String>>> it = headers
					.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, List<String>> headerEntry = it.next();
				String name = headerEntry.getKey();
				
				List<String> valueList = headerEntry.getValue();
	            if (valueList != null) {
	                for (String value : valueList) {
	                	sw.write(name + ": " + value);
		                sw.write("\r\n");
		                ACNLog.d(TAG, name + ": " + value);
	                }
	            }
	        }
		}
        sw.write("\r\n\r\n");
            
        // Lines are rejoined with "\n", so CRLF endings become LF and a last line gains one. For
        // status 400 and above getInputStream throws, so the body stays empty. Read errors are
        // logged, never rethrown.
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(
            conn.getInputStream()));
            String line = null;
            
            while((line = br.readLine()) != null) {
                ACNLog.d(TAG, line);
                sw.write(line + "\n");
            }
        } catch (IOException e) {
            ACNLog.d(TAG, "Read response get error: " + e);
            ACNLog.d(TAG, e);
        } finally {
            conn.disconnect();
        }
        // A null header map makes this path return null; the Gingerbread-and-later path has no
        // such check.
        Map<String, List<String>> responseHeader = conn.getHeaderFields();
        if(responseHeader == null)
        	return null;
        ACNUrlConnectionResponseHeader rsHeaders = new ACNUrlConnectionResponseHeader(conn.getResponseCode(), responseHeader);
        return new PageResult(uri, rsHeaders, sw.toString());
	}
	
	/**
	 * send http request with URLConnection support since GINGERBREAD version
	 * @param uri URI to get, cannot be null
	 * @param verb "GET" or "POST" only
	 * @param body the body of the POST, or null if "GET"
	 * @param timeout the socket connection and drop time
	 * @param redirect whether HTTP redirect is automatically followed or not
	 * @return PageResult containing the URI, response headers and body
	 * @throws IOException Error with protocol or connection
	 */
	@TargetApi(9)
	private PageResult doHttpByUsingURLConnectionSinceGINGERBREAD(URI uri, String verb, String body, int timeout,
            boolean redirect) throws IOException {
		// Same request setup and page layout as the pre-Gingerbread path, minus the cookie
		// handling.
		HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setUseCaches(false);
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Expires", "-1");
        conn.setRequestProperty("User-Agent", mUserAgent);

        conn.setConnectTimeout(timeout / 2 + 1);
        conn.setReadTimeout(timeout / 2 + 1);
        conn.setInstanceFollowRedirects(redirect);

        if (verb.equalsIgnoreCase("POST")) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type",
            	CONTENT_TYPE_URLENCODED);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes());
            out.flush();
            out.close();
        } else {
            conn.connect();
        }
        
        statusCode = conn.getResponseCode();
        mLocation = conn.getHeaderField("Location");
        StringWriter sw = new StringWriter();
        sw.write(String.valueOf(conn.getResponseCode()));
        sw.write(" ");
        sw.write(conn.getResponseMessage());
        sw.write("\r\n");
        
        BufferedReader br = null;
        ACNLog.d(TAG, "<<<<<<<<<HTTP Response from server: " + uri);
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers != null) {
			for (Iterator<Map.Entry<String, List<String>>> it = headers
					.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, List<String>> headerEntry = it.next();
				String name = headerEntry.getKey();
				
				List<String> valueList = headerEntry.getValue();
	            if (valueList != null) {
	                for (String value : valueList) {
	                	 ACNLog.d(TAG, name + ": " + value);
	                	 sw.write(name + ": " + value);
			             sw.write("\r\n");
	                }
	            }
	        }
		}
        
        sw.write("\r\n\r\n");
        try {
            br = new BufferedReader(new InputStreamReader(
            conn.getInputStream()));

            String line = null;
            while((line = br.readLine()) != null) {
                ACNLog.d(TAG, line);
                sw.write(line + "\n");
            }
        } catch (IOException e) {
            ACNLog.d(TAG, "Read response get error: " + e);
            ACNLog.d(TAG, e);
        } finally {
            conn.disconnect();
        }
        Map<String, List<String>> responseHeader = conn.getHeaderFields();
        ACNUrlConnectionResponseHeader rsHeaders = new ACNUrlConnectionResponseHeader(conn.getResponseCode(), responseHeader);
        return new PageResult(uri, rsHeaders, sw.toString());
	}
	
	/**
	 * send http request with URLConnection, it will check for SDK_INT version
	 * @param uri URI to get, cannot be null
	 * @param verb "GET" or "POST" only
	 * @param body the body of the POST, or null if "GET"
	 * @param timeout the socket connection and drop time
	 * @param redirect whether HTTP redirect is automatically followed or not
	 * @return PageResult containing the URI, response headers and body
	 * @throws IOException Error with protocol or connection
	 */
	private PageResult doHttpByUsingURLConnection(URI uri, String verb,
            String body, int timeout, boolean redirect) throws IOException {
		ACNLog.d(TAG, ">>>>>HTTP Request (" + HttpFramework.URL_CONNECTION + "): " + verb + " : "
                + uri);
		ACNLog.d(TAG, "SDK_INT:" + Build.VERSION.SDK_INT);
        // Chooses the variant at run time. Gingerbread is API 9, matching @TargetApi(9) on the
        // newer method.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? doHttpByUsingURLConnectionSinceGINGERBREAD(uri, verb, body, timeout, redirect)
                : doHttpByUsingURLConnectionBeforeGINGERBREAD(uri, verb, body, timeout, redirect);
	}

	/**
	 * send http request with the Apache default client or the Android default client
	 * @param uri URI to get, cannot be null
	 * @param verb "GET" or "POST" only
	 * @param body the body of the POST, or null if "GET"
	 * @param timeout the socket connection and drop time
	 * @param redirect whether HTTP redirect is automatically followed or not
	 * @return PageResult containing the URI, response headers and body
	 * @throws IOException Error with protocol or connection
	 */
	@TargetApi(8)
	private PageResult doHttpByUsingHttpClient(URI uri, String verb,
			String body, int timeout, boolean redirect, HttpFramework framework, boolean checkSSL, List<String> trustedCaNames)
			throws IOException {
		// Each invalid argument is logged and yields null rather than an exception.
		if (uri == null) {
			ACNLog.w(TAG, "The URI is null");
			return null;
		}

		if (TextUtils.isEmpty(verb)) {
			ACNLog.i(TAG, "The verb is null");
			return null;
		}
		if (timeout <= 0) {
			ACNLog.i(TAG, "Invalid timeout: " + timeout);
			return null;
		}

		HttpUriRequest request;

		// Verb matching ignores case, and any verb other than GET or POST yields null. A POST body
		// must be non-null.
		if (verb.equalsIgnoreCase("GET")) {
			request = new HttpGet(uri);
		} else if (verb.equalsIgnoreCase("POST")) {
			request = new HttpPost(uri);
			((HttpPost) request).setEntity(new StringEntity(body));
		} else {
			ACNLog.e(TAG, "Unsupported HTTP method:" + verb);
			return null;
		}

		// Header
		request.setHeader("Accept", "*/*");
		request.setHeader("Cache-Control", "no-cache");
		request.setHeader("Connection", "Close");
		request.setHeader("User-Agent", mUserAgent);
		if (verb.equalsIgnoreCase("POST"))
			request.setHeader("Content-Type", CONTENT_TYPE_URLENCODED);

		// These params only reach DefaultHttpClient. AndroidHttpClient builds its own, so redirect
		// and timeouts are set again on its params below.
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(httpParams, mUserAgent);
		HttpClientParams.setRedirecting(httpParams, redirect);

		// The full timeout applies both to connecting and to each socket read, unlike the
		// URLConnection path, which halves it.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		
		HttpClient httpClient = null;
		if(framework == HttpFramework.APACHE_DEFAULT_CLIENT) {
			httpClient = new DefaultHttpClient(httpParams);
			// Whether a failed attempt is re-executed is decided by ACNHttpRetryHandler, whose
			// limit comes from configuration.
			HttpRequestRetryHandler retryHandler = new ACNHttpRetryHandler();
			((DefaultHttpClient) httpClient)
					.setHttpRequestRetryHandler(retryHandler);
		} else if(framework == HttpFramework.ANDROID_DEFAULT_CLIENT) {
			httpClient = AndroidHttpClient.newInstance(mUserAgent);
			HttpClientParams.setRedirecting(httpClient.getParams(), redirect);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
		}
		
		HttpContext localContext = new BasicHttpContext();
		
		if(checkSSL) {
			ACNLog.d(TAG, "check ssl certificatte for httpClient");
			if(trustedCaNames != null && trustedCaNames.size() > 0) {
				ACNLog.d(TAG, "check trustedCaNames");
				HTTPSHackUtil.getInstance(trustedCaNames).httpClientAllowSSL(httpClient);
			} else {
				ACNLog.d(TAG, "check ssl by OS default");
			}
		} else {
			ACNLog.d(TAG, "trust all ssl for httpClient");
			HTTPSHackUtil.getInstance(null).httpClientAllowSSL(httpClient);
		}
		
		ACNLog.d(TAG, ">>>>>>>>>HTTP Request (" + framework + "): " + verb + " : " + uri);
		
		if(request.getAllHeaders() != null) {
			for(Header header : request.getAllHeaders()) {
				ACNLog.d(TAG, header.getName() + ": " + header.getValue());
			}
		}
		
		// Masks values after "password" in the log only. For example, "user=a&password=xyz&k=1"
		// logs as "user=a&password=*******&k=1". The real body is still sent.
		if(!TextUtils.isEmpty(body)) {
			String msg = body.replaceAll("(?i)(password)([=:\\s]*)([^&\\s\\n]*)", "$1$2*******");
			ACNLog.d(TAG, "body=" + msg);
		}

		// Http Get or Post
		HttpResponse response;
		// On failure the client is closed before the exception is rethrown.
		// ClientProtocolException is an IOException, so both branches act alike.
		try {
			response = httpClient.execute(request, localContext);
		} catch (ClientProtocolException ex) {
			if(httpClient instanceof AndroidHttpClient)
				((AndroidHttpClient)httpClient).close();
			else
				httpClient.getConnectionManager().shutdown();
			throw ex;
		} catch (IOException ex) {
			if(httpClient instanceof AndroidHttpClient)
				((AndroidHttpClient)httpClient).close();
			else
				httpClient.getConnectionManager().shutdown();
			throw ex;
		}

		if (response != null) {
			// The host recorded in the context is the one last contacted, which can differ from
			// uri after a followed redirect.
			HttpHost executedHost = (HttpHost) localContext
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			if (executedHost != null)
				ACNLog.d(TAG, "<<<<<<<<<HTTP Response from server: "
						+ executedHost.getHostName() + ":"
						+ executedHost.getPort());
			if (response.getStatusLine() != null) {
				ACNLog.d(TAG, "" + response.getStatusLine());
				// A missing status line leaves statusCode at 0.
				statusCode = response.getStatusLine().getStatusCode();
			} else
				ACNLog.w(TAG, "Response status line is null");

			// get location
			Header locationHeader = response.getFirstHeader("Location");
			if (locationHeader != null)
				mLocation = locationHeader.getValue();

			// Unlike the URLConnection path, this layout has a CRLF before each header rather than
			// after it, then one CRLF CRLF before the body.
			StringBuffer msgBuf = new StringBuffer();
			if (response.getAllHeaders() != null) {
				for (Header header : response.getAllHeaders()) {
					msgBuf.append("\r\n");
					msgBuf.append(header.getName())
							.append(": ").append(header.getValue());
					ACNLog.d(TAG, header.getName() + ": " + header.getValue());
				}
			}

			msgBuf.append("\r\n\r\n");

			HttpEntity entity = response.getEntity();
			String bodyStr = "";
			if (entity != null) {
				StringWriter strBuf = new StringWriter();
				// A read error keeps the lines already received, because finally still stores the
				// partial text.
				try {
					InputStream input = entity.getContent();
					if (input != null) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(input));
						String line = null;
						while ((line = reader.readLine()) != null) {
							ACNLog.d(TAG,
									line);
							strBuf.write(line + "\n");
						}
					}
				} catch (IOException ioe) {
					ACNLog.w(
							TAG,
							"Got exception while receiving entity: "
									+ ioe);
				} finally {
					bodyStr = strBuf.toString();
				}
			}

			// A null status line appears as the text "null". The client may only be closed after
			// the entity has been read, since closing shuts the connection.
			String mesgtext = response.getStatusLine() + msgBuf.toString() + bodyStr;
			// Release the connection quickly
			if(httpClient instanceof AndroidHttpClient)
				((AndroidHttpClient)httpClient).close();
			else
				httpClient.getConnectionManager().shutdown();
			
			// Status and headers are read from the response object, not the closed connection.
			ACNHttpClientResponseHeader rsHeader = new ACNHttpClientResponseHeader(response);
			return new PageResult(uri, rsHeader, mesgtext);
		} else {
			ACNLog.d(TAG, "The response is null");
			if(httpClient instanceof AndroidHttpClient)
				((AndroidHttpClient)httpClient).close();
			else
				httpClient.getConnectionManager().shutdown();
			return null;
		}
	}

	/**
	 * Logs Wi-Fi and DHCP state on every request, so each request's log shows the network it went
	 * over.
	 */
	private void logNetworkInfo() {
		WifiManager wifiManager = (WifiManager) IxtetorWifiRoaming.sharedInstance().getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		ACNLog.d(TAG, "Wi-Fi Info: " + wifiInfo);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		ACNLog.d(TAG, "DHCP Info: " + dhcpInfo);
	}
}
