/*
 * Maps a flat JSON object onto seven Int properties; each annotation pins the exact snake_case
 * key, which the camelCase names alone would not match, and the two mail values are private.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class ReminderRes(
    @SerializedName("has_ivr_2_5_minutes")
    val hasIvr25Minutes: Int,
    @SerializedName("has_email_10_minutes_zoom_data")
    val hasEmail10MinutesZoomData: Int,
    @SerializedName("has_whatsapp_30_minutes")
    val hasWhatsapp30Minutes: Int,
    @SerializedName("has_whatsapp_3_hours")
    val hasWhatsapp3Hours: Int,
    @SerializedName("has_whatsapp_5_minutes")
    val hasWhatsapp5Minutes: Int,
    @SerializedName("mail_session_confirmation")
    private val mailSessionConfirmation: Int,
    @SerializedName("mail_session_report")
    private val mailSessionReport: Int
)
