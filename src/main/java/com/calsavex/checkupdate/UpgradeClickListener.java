package com.calsavex.checkupdate;

/**
 * Clicks on the update dialog's buttons. A cancelled dialog reports onIgnoreClick.
 */
public interface UpgradeClickListener {
	void onUpdateCick();

	void onIgnoreClick();
}
