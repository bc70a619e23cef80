/*
 * Holds notification preferences read by Gson; each switch is typed Int rather than Boolean, so
 * readers compare numbers instead of testing a flag.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class NotificationSettingRes(
    @SerializedName("has_daily_words")
    val hasDailyWords: Int,
    @SerializedName("has_general")
    val hasGeneral: Int,
    @SerializedName("has_session_confirmation")
    val hasSessionConfirmation: Int,
    @SerializedName("has_session_reports")
    val hasSessionReports: Int,
    @SerializedName("id")
    val id: Int
)
