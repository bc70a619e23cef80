package com.ralvenix

/** String resource ids, as the screens name them. */
object StringIds {
    val become_teacher_title = R.string.become_teacher_title
    val dialog_cancel = R.string.dialog_cancel
    val dialog_ok = R.string.dialog_ok
    val error_attainment_required = R.string.error_attainment_required
    val error_bio_required = R.string.error_bio_required
    val error_birth_date_required = R.string.error_birth_date_required
    val error_gender_required = R.string.error_gender_required
    val gender_female = R.string.gender_female
    val gender_male = R.string.gender_male
    val gender_other = R.string.gender_other
    val getStarted = R.string.get_started
    val invalidPhoneNumber = R.string.invalid_phone_number
    val next = R.string.next
    val otpDescriptionFormat = R.string.otp_description_format
    val request_submitted_message = R.string.request_submitted_message
    val request_submitted_title = R.string.request_submitted_title
    val resendCode = R.string.resend_code
    val resendCountdownFormat = R.string.resend_countdown_format
    val select_gender_title = R.string.select_gender_title
    val signup_redirect_toast = R.string.signup_redirect_toast
}
