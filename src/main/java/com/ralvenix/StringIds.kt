package com.ralvenix

/** String resource ids, as the screens name them. */
object StringIds {

    val acceptTermsError = R.string.accept_terms_error
    val advancedTab = R.string.advanced
    val beginnerTab = R.string.beginner
    val businessArticleTitle = R.string.business_articles
    val ageFormat = R.string.age_format
    val allTab = R.string.all_tab
    val appointmentsTitle = R.string.appointments_title
    val cancel = R.string.cancel
    val cancelledTab = R.string.cancelled_tab
    val cardNumberRequired = R.string.enter_card_number
    val completedTab = R.string.completed_tab
    val confirm = R.string.confirm
    val creditCard = R.string.credit_card
    val cvvRequired = R.string.enter_cvv
    val defaultTitle = R.string.articles
    val emailRequired = R.string.enter_email
    val expiryDateRequired = R.string.enter_expiry_date
    val firstNameRequired = R.string.enter_first_name
    val grammarTitle = R.string.grammar_reading
    val intermediateTab = R.string.intermediate
    val infoDialogMessage = R.string.auto_schedule_info_message
    val infoDialogTitle = R.string.dialog_title
    val invalidEmail = R.string.invalid_email
    val irregularVerbs = R.string.irregular_verbs
    val kidsLessons = R.string.kids_lessons
    val lastNameRequired = R.string.enter_last_name
    val missedTab = R.string.missed_tab
    val ok = R.string.ok
    val okButton = R.string.ok
    val paymentTitle = R.string.payment
    val paypal = R.string.paypal
    val podcasts_title = R.string.podcasts
    val processingPayment = R.string.processing_payment
    val readingWorksheetTitle = R.string.reading_worksheets
    val pendingTab = R.string.pending_tab
    val ratingCountFormat = R.string.rating_count_format
    val removeCardMessage = R.string.remove_card_message
    val removeCardTitle = R.string.remove_card_title
    val teacherDetailTitle = R.string.teacher_detail_title
    val teacherNamePrefix = R.string.teacher_name_prefix
    val termsAgreement = R.string.terms_agreement
    val title_cancel = R.string.title_cancel
    val title_next = R.string.title_next
    val useSavedCardMessage = R.string.use_saved_card_message
    val useSavedCardTitle = R.string.use_saved_card
    val videoLessons = R.string.grammar_videos
}
