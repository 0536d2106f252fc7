package com.ixtetor.wifi.roaming;

/**
 * The WISPr codes of the page where an activation stopped.
 */
public class ActivationResponse extends ResponseInfo {
}
