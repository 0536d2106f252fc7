/*
 * Pairs a fetched page's URI, response header and raw body with an ACNHttpResponseParser built
 * from the same values in the constructor. Callers can read the status and Location directly, or
 * use the parser for WISPr data and redirects.
 */
package com.ixtetor.wifi.wispr;

import android.text.TextUtils;

import com.ixtetor.wifi.wispr.net.ACNHttpResponseHeader;

import java.net.URI;
import java.security.InvalidParameterException;

public class PageResult {
    private static final String TAG = PageResult.class.getSimpleName();

    private URI mUri;
    private ACNHttpResponseHeader mResponse;
    private String mRawHttpResponseMessage;

    private ACNHttpResponseParser parser;

    /**
     * The header may be null, in which case the status reads -1 and Location null. A null URI or
     * empty body throws before the parser is built.
     */
    public PageResult(URI uri, ACNHttpResponseHeader response, String rawResponse) {
        if (uri == null) {
            throw new InvalidParameterException("responseHeader must not be null");
        }

        if (TextUtils.isEmpty(rawResponse)) {
            throw new InvalidParameterException("rawResponse must not be null");
        }

        mUri = uri;
        mResponse = response;
        mRawHttpResponseMessage = rawResponse;

        parser = new ACNHttpResponseParser(uri, response, rawResponse);
    }

    public ACNHttpResponseHeader getResponse() {
        return mResponse;
    }

    public ACNHttpResponseParser getParser() {
        return parser;
    }

    public int getStatusCode() {
        return (mResponse != null) ? mResponse.getStatusCode() : -1;
    }

    public String getLocation() {
        return (mResponse != null) ? mResponse.getFirstHeaderValue("Location") : null;
    }

    public String getRawResponseData() {
        return mRawHttpResponseMessage;
    }

    public URI getUri() {
        return mUri;
    }
}
