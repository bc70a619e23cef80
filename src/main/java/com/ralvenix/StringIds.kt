package com.ralvenix

/** String resource ids, as the screens name them. */
object StringIds {
    val acceptTermsError = R.string.accept_terms_error
    val cancel = R.string.cancel
    val cardNumberRequired = R.string.enter_card_number
    val confirm = R.string.confirm
    val creditCard = R.string.credit_card
    val cvvRequired = R.string.enter_cvv
    val emailRequired = R.string.enter_email
    val expiryDateRequired = R.string.enter_expiry_date
    val firstNameRequired = R.string.enter_first_name
    val invalidEmail = R.string.invalid_email
    val lastNameRequired = R.string.enter_last_name
    val ok = R.string.ok
    val paymentTitle = R.string.payment
    val paypal = R.string.paypal
    val processingPayment = R.string.processing_payment
    val removeCardMessage = R.string.remove_card_message
    val removeCardTitle = R.string.remove_card_title
    val termsAgreement = R.string.terms_agreement
    val useSavedCardMessage = R.string.use_saved_card_message
    val useSavedCardTitle = R.string.use_saved_card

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
    val signup_redirect_toast = R.string.signup_redirect_toast}
