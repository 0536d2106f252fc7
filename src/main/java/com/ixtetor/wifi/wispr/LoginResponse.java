/*
 * Carries the parts of a hotspot's login reply: reply message, logoff URL, login results URL and
 * delay in seconds, on top of what ResponseInfo holds. Values are set one by one with no checks.
 */
package com.ixtetor.wifi.wispr;

import com.ixtetor.wifi.roaming.ResponseInfo;

/**
 * Hot spot's response for login request
 */
public class LoginResponse extends ResponseInfo {

    private String reply_message;
    private String logoff_url;
    private String login_result_url;
    private int delay_seconds;

    /**
     * Joins three fields with CRLF for logging; the delay is not included.
     */
    @Override
    public String toString() {
        return "reply messsge:" + reply_message + "\r\n login_result_url:" + login_result_url + "\r\n logoff url:" + logoff_url;
    }

    public String getReplyMessage() {
        return reply_message;
    }

    public void setReplyMessage(String msg) {
        reply_message = msg;
    }

    public String getLogoffUrl() {
        return logoff_url;
    }

    public void setLogoffUrl(String url) {
        logoff_url = url;
    }

    public String getLoginResultUrl() {
        return login_result_url;
    }

    public void setLoginResultUrl(String url) {
        login_result_url = url;
    }

    public int getDelay() {
        return delay_seconds;
    }

    public void setDelay(int delay_seconds) {
        this.delay_seconds = delay_seconds;
    }
}
