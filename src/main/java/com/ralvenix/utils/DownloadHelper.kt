/*
 * Fetches a URL through ApiClient, so the saved token goes along, and writes the whole body to a
 * file in the app's own Downloads folder. It then reports either the saved path or a failure,
 * always on the main thread.
 */
package com.ralvenix.utils

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException

/** Downloads a file the server makes into the app's Downloads folder and says where it went. */
object DownloadHelper {

    interface DownloadCallback {
        fun onDownloaded(path: String)
        fun onFailure()
    }

    fun download(context: Context, url: String, fileName: String, callback: DownloadCallback) {
        val target = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        val main = Handler(Looper.getMainLooper())
        ApiClient.get(context, url).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback.onFailure() }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response whatever happens. A non-2xx status, or any failure
                // reading or writing, counts as not saved. The whole body is held in memory before
                // it is written.
                val saved = response.use {
                    it.isSuccessful && runCatching { target.writeBytes(it.body!!.bytes()) }.isSuccess
                }
                main.post { if (saved) callback.onDownloaded(target.absolutePath) else callback.onFailure() }
            }
        })
    }
}
