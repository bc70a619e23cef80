package com.uxcam.internals

import android.content.Context
import com.uxcam.screenaction.log.Verbose

/**
 * Direct coroutine-based upload execution (TIER 2).
 *
 * Logs the upload and hands the session straight to [SessionUploader]
 * in the caller's coroutine.
 *
 * @param sessionId The session to upload
 * @param context The context used by the uploader
 */
internal suspend fun sessionUploadCoroutine(sessionId: String, context: Context) {
    // A new SessionUploader is built from the given context on every call, and the upload runs
    // inside the caller's coroutine.
    Verbose.debugD("[TIER-2-DirectCoroutine] Executing direct upload for session $sessionId", Verbose.LogTag.SESSION_UPLOAD)
    SessionUploader(context).uploadSession(sessionId)
}
