package com.ralvenix.objects

import f7.c_2

/**
 * Every flag is an Int rather than a Boolean, so callers compare numbers instead of testing truth.
 */
data class ReminderRes(
    @c_2("has_ivr_2_5_minutes")
    val hasIvr25Minutes: Int,
    @c_2("has_email_10_minutes_zoom_data")
    val hasEmail10MinutesZoomData: Int,
    @c_2("has_whatsapp_30_minutes")
    val hasWhatsapp30Minutes: Int,
    @c_2("has_whatsapp_3_hours")
    val hasWhatsapp3Hours: Int,
    @c_2("has_whatsapp_5_minutes")
    val hasWhatsapp5Minutes: Int,
    @c_2("mail_session_confirmation")
    private val mailSessionConfirmation: Int,
    @c_2("mail_session_report")
    private val mailSessionReport: Int
)
