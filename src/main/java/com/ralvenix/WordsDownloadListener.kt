package com.ralvenix

import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.DownloadHelper.DownloadCallback
import com.ralvenix.utils.AppUtils2

class WordsDownloadListener(val activity: WordsActivity) : DownloadCallback {


    /**
     * The saved path is not used; the user only sees a success toast.
     */
    override fun onDownloaded(path: String) {
        AppUtils2.showToast(activity, activity.getString(R.string.downloadSuccess))
    }

    /**
     * No failure detail is received, so only a log line and a generic toast follow.
     */
    override fun onFailure() {
        AppLogger.log("failure", "called")
        AppUtils2.showToast(activity, activity.getString(R.string.downloadFailed))
    }

}
