/*
 * Decides whether the Apache HTTP client should run a request again after an I/O error, up to a
 * retry limit read from configuration. The constructor fixes that limit once, and the client then
 * calls retryRequest with the number of executions so far and the request's context.
 */
package com.ixtetor.wifi.wispr.net;

import com.ixtetor.wifi.database.ACNConfigDb;
import com.ixtetor.wifi.utility.ACNLog;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class ACNHttpRequestRetryHandler implements HttpRequestRetryHandler {
	private static final String TAG = ACNHttpRequestRetryHandler.class.getName();
	private int maxRetryTime;
	
	public ACNHttpRequestRetryHandler() {
		String retryTimeStr = ACNConfigDb.getInstance().getValueForKey("HTTPExceptionRetryTimes");
		try {
			// A missing or non-numeric value makes parseInt throw NumberFormatException, so the
			// limit falls back to 3; a value of 0 is kept and stops every retry.
			maxRetryTime = Integer.parseInt(retryTimeStr);
		} catch (NumberFormatException e) {
			ACNLog.d(TAG, "Can not parse retry times for HTTP operation exception, set it to 3");
			maxRetryTime = 3;
		}
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {
		boolean retryRequest = false;
		ACNLog.d(TAG, "Got exception: " + exception);
		ACNLog.d(TAG, "Rertry execution count: " + executionCount);
		// With a limit of 3, failures on executions 1 to 3 may be retried, while the fourth is
		// final.
		if(executionCount > maxRetryTime) {
			retryRequest = false;
		} else {
			if (exception instanceof NoHttpResponseException) {
	            // Retry if the server dropped connection on us
	            retryRequest = true;
	        } else if (exception instanceof SSLHandshakeException) {
	            // Do not retry on SSL handshake errors
	        	retryRequest = false;
	        } else{
	        	HttpRequest request = (HttpRequest) context.getAttribute(
	                    ExecutionContext.HTTP_REQUEST);
	            // GET has no entity and is retried, but POST carries one and is not; a context
	            // with no stored request also counts as idempotent, since null is no instance.
	            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
	            if (idempotent) {
	                // Retry if the request is considered idempotent
	            	retryRequest = true;
	            } else{
	            	retryRequest =  false;
	            }
	        }
		}
		
        return retryRequest;
	}

}
