/*
 * Download callback for WordsActivity that shows a toast when a download succeeds or fails. It
 * ignores the downloaded path and also logs failures.
 */
package com.ralvenix

import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.DownloadHelper.DownloadCallback
import com.ralvenix.utils.AppUtils

class WordsDownloadListener(val activity: WordsActivity) : DownloadCallback {


    override fun onDownloaded(path: String) {
        AppUtils.showToast(activity, activity.getString(R.string.downloadSuccess))
    }

    override fun onFailure() {
        AppLogger.log("failure", "called")
        AppUtils.showToast(activity, activity.getString(R.string.downloadFailed))
    }

}
