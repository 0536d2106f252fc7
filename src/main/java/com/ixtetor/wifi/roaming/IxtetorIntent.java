package com.ixtetor.wifi.roaming;

import android.content.Intent;

/**
 * The intent of the SDK's UPDATE_* broadcasts.
 */
public class IxtetorIntent extends Intent {
}
