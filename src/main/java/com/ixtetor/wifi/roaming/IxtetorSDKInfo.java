/*
 * Module information for the SDK itself, with nothing added to IxtetorModuleInfo.
 */
package com.ixtetor.wifi.roaming;

public class IxtetorSDKInfo extends IxtetorModuleInfo {
}
