package com.calsavex.checkupdate;

/**
 * What UpdateManager reports to its UpdateListener.
 */
public enum UpdateStatus {
	/** The server has a newer version. */
	NEED,
	/** The installed version is the newest. */
	NO_NEED,
	/** The update dialog was ignored or cancelled. */
	CANCEL,
	/** The APK download started. */
	START,
	/** The APK was downloaded, checked and handed to the installer. */
	FINISHED,
	/** The check, the download or the MD5 check failed. */
	FAILED,
	/** The download dialog was closed before the file was complete. */
	FILE_DOWNLOAD_CANCEL
}
