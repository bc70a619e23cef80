/*
 * Runs a session upload as a WorkManager coroutine job: reads the session id from input data,
 * fails on a null or blank id, otherwise hands it to SessionUploader and reports success.
 */
package com.uxcam.upload.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.uxcam.internals.SessionUploader
import com.uxcam.screenaction.log.Verbose

class SessionUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val uploader = SessionUploader(applicationContext)


    override suspend fun doWork(): Result {
        val id = inputData.getString(KEY_SESSION_ID)
        // failure() ends this work permanently, so WorkManager does not retry it.
        if (id == null || id.isBlank()) {
            Verbose.debugW("[WORKER] Missing session_id input")
            return Result.failure()
        }
        Verbose.debugD("")

        uploader.uploadSession(id)
        return Result.success()
    }

    companion object {
        const val KEY_SESSION_ID = "session_id"
        private const val TAG = "SessionUploadWorker"
    }
}
