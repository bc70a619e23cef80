/*
 * Runs thirteen fixed device checks on a background thread and reports progress and the final
 * outcome to a listener. doInBackground builds one CheckInfo per check code with a null result and
 * publishes that blank list with state 0. Then, unless an empty result was requested or the
 * library is not loaded (state 40), it fills each entry by calling the matching RootDetectorHelper
 * method. The callbacks forward to the listener on the main thread, and cancellation clears the
 * listener so later callbacks go nowhere.
 */
package com.selvaria.util

import android.os.AsyncTask
import com.selvaria.data.CheckInfo
import com.selvaria.data.TotalResult

/**
 * When mIsEmptyResult is true, the task stops after publishing the blank list.
 */
class CheckTask( // 탐지 결과를 받아옵니다
        private var mListener: IChecksResultListener?,
        private val mIsEmptyResult: Boolean
    ) : AsyncTask<Void, TotalResult, TotalResult>() {
    override fun doInBackground(vararg params: Void): TotalResult? {
        val arrayCheckState: MutableList<CheckInfo> =
            ArrayList()
        // These codes must match the when branches below and ChecksHelper; a code with no branch
        // keeps a null result.
        for (typeCheck in arrayOf(
            10, 20, 30, 40, 50,
            60, 70, 80, 90, 100,
            110, 120, 130
        )) {
            arrayCheckState.add(
                CheckInfo(
                    null,
                    typeCheck
                )
            )
        }
        if (isCancelled) {
            mListener = null
            return null
        }
        val result = TotalResult(
            arrayCheckState,
            0
        )
        // The first update shows every check as not yet run, with state 0.
        publishProgress(result)
        if (mIsEmptyResult) {
            return result
        }
        // Without the library no check can run, so every entry stays null and the result carries
        // state 40.
        if (!RootDetectorHelper.getInstance().isLibraryLoaded()) {
            return TotalResult(
                arrayCheckState,
                40
            )
        }
        // Once set, this stays true: if only code 60 returns true, updates before it carry 30 and
        // every update from it on carries 20.
        var isDangerousActionDetected = false
        for (state in arrayCheckState) {
            if (isCancelled) {
                mListener = null
                return null
            }
            try {
                // A short pause between checks lets each progress step be seen.
                Thread.sleep(30)
            } catch (ignored: InterruptedException) {
            }

            when (state.typeCheck) {
                10 -> state.state =
                    RootDetectorHelper.getInstance().isDetectedTestKeys()
                20 -> state.state =
                    RootDetectorHelper.getInstance().isDetectedDevKeys()
                30 -> state.state =
                    RootDetectorHelper.getInstance().isNotFoundReleaseKeys()
                40 -> state.state =
                    RootDetectorHelper.getInstance().isFoundDangerousProps()
                50 -> state.state =
                    RootDetectorHelper.getInstance().isPermissiveSelinux()
                60 -> state.state =
                    RootDetectorHelper.getInstance().isSuExists()
                70 -> state.state =
                    RootDetectorHelper.getInstance().isAccessedSuperuserApk()
                80 -> state.state =
                    RootDetectorHelper.getInstance().isFoundSuBinary()
                90 -> state.state =
                    RootDetectorHelper.getInstance().isFoundBusyboxBinary()
                100 -> state.state =
                    RootDetectorHelper.getInstance().isFoundXposed()
                110 -> state.state =
                    RootDetectorHelper.getInstance().isFoundResetprop()
                120 -> state.state =
                    RootDetectorHelper.getInstance().isFoundWrongPathPermission()
                130 -> state.state =
                    RootDetectorHelper.getInstance().isFoundHooks()
            }
            // A null result means the check was not run or gave no answer, and it never counts as
            // detected.
            if (state.state != null && state.state == true
                && !isDangerousActionDetected
            ) {
                isDangerousActionDetected = true
            }
            // The same mutable list is passed each time, so the listener sees entries filled in
            // place.
            publishProgress(
                TotalResult(
                    arrayCheckState,
                    if (isDangerousActionDetected) 20 else 30
                )
            )
        }
        return TotalResult(
            arrayCheckState,
            if (isDangerousActionDetected) 20 else 30
        )
    }

    override fun onPostExecute(totalResult: TotalResult) {
        super.onPostExecute(totalResult)
        mListener?.onProcessFinished(totalResult)
    }

    override fun onProgressUpdate(vararg values: TotalResult) {
        super.onProgressUpdate(*values)
        // Updates that arrive after cancellation are dropped.
        if (isCancelled) {
            mListener = null
            return
        }
        if (values.isNotEmpty()) {
            mListener?.onUpdateResult(values[0])
        }
    }

    override fun onPreExecute() {
        mListener?.onProcessStarted()
    }
}
