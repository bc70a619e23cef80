package com.ralvenix

/** String resource ids, as the screens name them. */
object StringIds {
    val afternoon = R.string.afternoon
    val ageFormat = R.string.age_format
    val aiPracticeMessage = R.string.ai_practice_message
    val aiPracticeTitle = R.string.ai_practice_title
    val aiPracticeTry = R.string.ai_practice_try
    val bookAppointment = R.string.book_appointment
    val bookFreeTrial = R.string.book_free_trial
    val cancel = R.string.cancel
    val evening = R.string.evening
    val giftSession = R.string.gift_session
    val infoDialogMessage = R.string.info_dialog_message
    val infoDialogTitle = R.string.info_dialog_title
    val lateBookingMessage = R.string.late_booking_message
    val lateBookingTitle = R.string.late_booking_title
    val levelFormat = R.string.level_format
    val morning = R.string.morning
    val newLevelReached = R.string.new_level_reached
    val notNow = R.string.not_now
    val ok = R.string.ok
    val pressBackAgainToExit = R.string.press_back_again_to_exit
    val previousScore = R.string.previous_score
    val proceed = R.string.proceed
    val regularSession = R.string.regular_session
    val reminderInfo = R.string.reminder_info
    val renewalDateFormat = R.string.renewal_date_format
    val reviews = R.string.reviews
    val selectCoach = R.string.select_coach
    val selectDateTime = R.string.select_date_time
    val selectSlot = R.string.select_slot
    val selectTimeOfDay = R.string.select_time_of_day
    val sessionWith = R.string.session_with
    val teacherPrefix = R.string.teacher_name_prefix
    val teachersPlaceholder = R.string.teachers_placeholder
    val titleHome = R.string.title_home
    val trialSession = R.string.trial_session
    val viewReport = R.string.view_report
    val weeklyRatingsFormat = R.string.weekly_ratings_format
}
