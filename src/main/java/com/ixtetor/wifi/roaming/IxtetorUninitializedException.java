package com.ixtetor.wifi.roaming;

/**
 * Thrown when the SDK is used before moduleInit, or when moduleInit finds an unusable config.
 */
public class IxtetorUninitializedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * It is unchecked, so SDK calls can throw it without declaring it.
	 */
	public IxtetorUninitializedException(String message) {
		super(message);
	}
}
