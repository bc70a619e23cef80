package com.ralvenix

/** String resource ids, as the screens name them. */
object StringIds {
    val AI_practice = R.string.AI_practice
    val analytics = R.string.analytics
    val conversation = R.string.conversation
    val downloadFailed = R.string.downloadFailed
    val downloadSuccess = R.string.downloadSuccess
    val history = R.string.history
    val inviteDescription = R.string.inviteDescription
    val inviteFriends = R.string.invite_friends
    val inviteInfoMessage = R.string.inviteInfoMessage
    val inviteInfoTitle = R.string.inviteInfoTitle
    val level_format = R.string.level_format
    val month_label = R.string.month_label
    val next_month = R.string.next_month
    val ok = R.string.ok
    val session_report_title = R.string.session_report_title
    val shareUnavailable = R.string.shareUnavailable
    val your_communication = R.string.your_communication
    val acceptTermsError = R.string.accept_terms_error
    val advancedTab = R.string.advanced
    val beginnerTab = R.string.beginner
    val businessArticleTitle = R.string.business_articles
    val cancel = R.string.cancel
    val cardNumberRequired = R.string.enter_card_number
    val confirm = R.string.confirm
    val creditCard = R.string.credit_card
    val cvvRequired = R.string.enter_cvv
    val defaultTitle = R.string.articles
    val emailRequired = R.string.enter_email
    val expiryDateRequired = R.string.enter_expiry_date
    val firstNameRequired = R.string.enter_first_name
    val grammarTitle = R.string.grammar_reading
    val intermediateTab = R.string.intermediate
    val invalidEmail = R.string.invalid_email
    val irregularVerbs = R.string.irregular_verbs
    val kidsLessons = R.string.kids_lessons
    val lastNameRequired = R.string.enter_last_name
    val paymentTitle = R.string.payment
    val paypal = R.string.paypal
    val podcasts_title = R.string.podcasts
    val processingPayment = R.string.processing_payment
    val readingWorksheetTitle = R.string.reading_worksheets
    val removeCardMessage = R.string.remove_card_message
    val removeCardTitle = R.string.remove_card_title
    val termsAgreement = R.string.terms_agreement
    val useSavedCardMessage = R.string.use_saved_card_message
    val useSavedCardTitle = R.string.use_saved_card
    val videoLessons = R.string.grammar_videos
}
