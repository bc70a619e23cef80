/*
 * Gets CheckTask's callbacks: the start, each progress update, and the final result.
 */
package com.selvaria.util

import com.selvaria.data.TotalResult

interface IChecksResultListener {
    fun onProcessStarted()
    fun onProcessFinished(result: TotalResult)
    fun onUpdateResult(result: TotalResult)
}
