package com.ixtetor.wifi.roaming;

/**
 * A module file of the SDK: its name, full path, version and last update time (ms since epoch).
 */
public abstract class IxtetorModuleInfo {
	private String fileName;
	private String fullFilePath;
	private String version;
	/**
	 * Milliseconds since the epoch, unlike the "yyyy-MM-dd HH:mm:ss" text ACNModules keeps.
	 */
	private long lastUpdateTime;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFullFilePath() {
		return fullFilePath;
	}

	public void setFullFilePath(String fullFilePath) {
		this.fullFilePath = fullFilePath;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
