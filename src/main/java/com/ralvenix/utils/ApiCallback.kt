/*
 * Adapts OkHttp's Callback to the screens. onResponse and onFailure read the outcome on OkHttp's
 * thread, then deliver runs the matching hook on the main thread, followed by onComplete. A
 * cancelled call reaches no hook at all.
 */
package com.ralvenix.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ralvenix.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * The answer of one [ApiClient] call, delivered on the main thread: [onSuccess] with the body of a
 * 2xx answer, [onError] with the body and HTTP code of any other, then [onComplete] in every case.
 * With [showError] the server's error message (or the no-network notice) is shown as a toast first.
 */
abstract class ApiCallback(
    private val callbackActivity: Activity,
    private val showError: Boolean = true
) : Callback {

    open fun onSuccess(response: String) {}

    open fun onError(response: String, code: Int) {}

    open fun onComplete() {}

    /** No answer at all: the server could not be reached. */
    open fun onNoNetwork() {}

    override fun onFailure(call: Call, e: IOException) {
        if (call.isCanceled()) return
        AppLogger.log("ApiCallback", "${call.request().url}: $e")
        deliver {
            if (showError) {
                AppUtils.showToast(callbackActivity, callbackActivity.getString(R.string.no_internet))
            }
            onNoNetwork()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read and the response closed before the switch to the main thread; a missing
        // body becomes an empty string.
        val body = response.use { it.body?.string().orEmpty() }
        val code = response.code
        deliver {
            // Example: 204 counts as success, while 304 or 404 go to onError.
            if (code in 200..299) {
                onSuccess(body)
            } else {
                if (showError) AppUtils.showError(callbackActivity, body)
                onError(body, code)
            }
        }
    }

    private fun deliver(result: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            try {
                result()
            } finally {
                onComplete()
            }
        }
    }
}
