package com.ixtetor.wifi.roaming;

/**
 * The options a client application may set through IxtetorRoaming.setOption before moduleInit.
 */
public enum IxtetorOption {
	/**
	 * These names are public API; client code refers to them exactly as spelt here.
	 */
	IXTETOR_OPTIOIN_ENABLE_LOG,
	IXTETOR_OPTION_ENABLE_CONSOLE_LOG,
	IXTETOR_OPTIOIN_LOG_FILE_PATH,
	IXTETOR_OPTION_PB_FILE_PATH,
	IXTETOR_OPTION_CFG_FILE_PATH,
	IXTETOR_OPTION_LOG_LEVEL,
	IXTETOR_OPTION_LOGIN_TIMEOUT
}
