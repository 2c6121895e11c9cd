package com.calsavex.checkupdate;

/**
 * Result of an update check or of the download and install that follows it.
 */
public interface UpdateListener {
	void onUpdateReturned(UpdateStatus updateStatus);
}
