// Stand-in for the UXCam SDK's debug logger (not served): it writes to the Android log.
package com.uxcam.screenaction.log

import android.util.Log

object Verbose {
    fun debugD(message: String) {
        Log.d("UXCam", message)
    }
}
