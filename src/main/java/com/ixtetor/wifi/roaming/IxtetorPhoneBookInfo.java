/*
 * Phone book module details; adds nothing to the inherited fields.
 */
package com.ixtetor.wifi.roaming;

public class IxtetorPhoneBookInfo extends IxtetorModuleInfo {
}
