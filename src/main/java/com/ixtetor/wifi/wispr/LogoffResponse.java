package com.ixtetor.wifi.wispr;

import com.ixtetor.wifi.roaming.ResponseInfo;

/**
 * Hot spot's response for log off request
 */
public class LogoffResponse extends ResponseInfo {


    /**
     * Adds nothing to ResponseInfo.
     */
    public LogoffResponse() {

    }
}
