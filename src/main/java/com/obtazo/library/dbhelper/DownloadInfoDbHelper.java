/*
 * Binds the generic database helper to DownloadInfo records in table_download_info, optionally
 * passing a byUser string through to the base class.
 */
package com.obtazo.library.dbhelper;

import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.model.DownloadInfo;

public final class DownloadInfoDbHelper extends AbsDbHelper<DownloadInfo> {

    public DownloadInfoDbHelper() {
    }

    public DownloadInfoDbHelper(final String byUser) {
        super(byUser);
    }

    @Override
    protected String getTabName() {
        return "table_download_info";
    }
}
