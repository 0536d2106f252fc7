package com.ixtetor.wifi.wispr.net;

import com.ixtetor.wifi.database.ACNConfigDb;
import com.ixtetor.wifi.utility.ACNLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Decides whether Apache HttpClient re-executes a request after an IOException, within the limit
 * set by "HTTPExceptionRetryTimes".
 */
public class ACNHttpRetryHandler implements HttpRequestRetryHandler {
		private static final String TAG = ACNHttpRetryHandler.class.getSimpleName();
	    /** the number of times a method will be retried */
	    private int retryCount = 3;

	    /** Whether or not methods that have already been sent may be retried. */
	    private final boolean requestSentRetryEnabled;
	    
	    public ACNHttpRetryHandler(boolean requestSentRetryEnabled) {
	        super();
	        this.requestSentRetryEnabled = requestSentRetryEnabled;
	        // A missing or non-numeric value keeps the default of 3.
	        String retryTimeStr = ACNConfigDb.getInstance().getValueForKey("HTTPExceptionRetryTimes");
			try {
				retryCount = Integer.parseInt(retryTimeStr);
			} catch (NumberFormatException e) {
				ACNLog.w(TAG, "Can not parse retry times for HTTP operation exception, set it to 3");
			}
	    }

	    /**
	     * Creates a new {@link ACNHttpRetryHandler} that does not retry
	     * requests which have already been sent.
	     */
	    public ACNHttpRetryHandler() {
	        // This form is the one ACNHttpClient uses, so a POST that was already sent is never
	        // retried.
	        this(false);
	    }

	    /**
	     * Used <code>retryCount</code> and <code>requestSentRetryEnabled</code> to
	     * determine if the given method should be retried.
	     */
	    public boolean retryRequest(IOException exception, int executionCount,
	            HttpContext context) {
	        // Null arguments throw instead of returning false.
	        if (exception == null) {
	            throw new IllegalArgumentException(
	                    "Exception parameter may not be null");
	        }
	        if (context == null) {
	            throw new IllegalArgumentException("HTTP context may not be null");
	        }
	        
	        boolean retryRequest = false;
	        
	        ACNLog.d(TAG, "Retry handler check expception: " + exception);
	        // Checks run in order, so the count and timeout test overrides every rule below.
	        // InterruptedIOException covers socket and connect timeouts, so a timed-out attempt is
	        // never retried. With retryCount 3, a request executes at most four times.
	        if(executionCount > retryCount || exception instanceof InterruptedIOException){
	            //Timeout & Exception count check
	            retryRequest =  false;
	        }else if(exception instanceof UnknownHostException) {
	        	// corner case for UnknownHostException
	        	retryRequest = true;
	        	
	        }else if(exception instanceof ConnectException) {
	        	// corner case for ConnectException
	        	//ConnectException is a kind of SocketException
	        	retryRequest = false;
	        }else if(exception instanceof SSLException) {
	        	// corner case for SSL exception
	        	retryRequest = false;
	        } else{
	        	// Requests without an entity are retried even if already sent. A request with an
	        	// entity is retried only if it was not sent or requestSentRetryEnabled is set, and
	        	// a missing HTTP_REQ_SENT counts as not sent.
	        	HttpRequest request = (HttpRequest) context.getAttribute(
	                    ExecutionContext.HTTP_REQUEST);
	        	
	            if (handleAsIdempotent(request)) {
	                // Retry if the request is considered idempotent
	                retryRequest = true;
	            }else{
		            Boolean bSent = (Boolean) context.getAttribute(
		                    ExecutionContext.HTTP_REQ_SENT);
		            boolean sent = (bSent != null && bSent.booleanValue());
		            if(!sent || requestSentRetryEnabled) {
			            retryRequest = true;
			        }else{
			        	retryRequest = false;
			        }
		        }
	        }

	        return retryRequest;
	    }

	    public boolean isRequestSentRetryEnabled() {
	        return requestSentRetryEnabled;
	    }

	    public int getRetryCount() {
	        return retryCount;
	    }

	    private boolean handleAsIdempotent(final HttpRequest request) {
	        return !(request instanceof HttpEntityEnclosingRequest);
	    }
}
