/*
 * Sends every message to Logcat at debug level, under the tag the caller gives.
 */
package com.ralvenix.utils

import android.util.Log

object AppLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
