/*
 * Holds the fields of a portal login request: user name, password and originating server. Each
 * starts as an empty string rather than null, and the setters apply no checks.
 */
package com.ixtetor.wifi.wispr;

public class LoginRequest {
    private String _strUserName = "";
    private String _strPassword = "";
    private String _strButtonName = "";
    private String _strFormName = "";
    private String _strOriginatingServer = "";

    public String getUserName() {
        return _strUserName;
    }

    public void setUserName(String user_name) {
        _strUserName = user_name;
    }

    public void setPassword(String pwd) {
        _strPassword = pwd;
    }

    public String getPassword() {
        return _strPassword;
    }

    public void setOriginatingServer(String os) {
        _strOriginatingServer = os;
    }

    public String getOriginatingServer() {
        return _strOriginatingServer;
    }
}
