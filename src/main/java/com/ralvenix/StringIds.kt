package com.ralvenix

/** String resource ids, as the screens name them. */
object StringIds {
    val allTab = R.string.all_tab
    val appointmentsTitle = R.string.appointments_title
    val cancelledTab = R.string.cancelled_tab
    val completedTab = R.string.completed_tab
    val infoDialogMessage = R.string.auto_schedule_info_message
    val infoDialogTitle = R.string.dialog_title
    val missedTab = R.string.missed_tab
    val okButton = R.string.ok
    val pendingTab = R.string.pending_tab
    val ageFormat = R.string.age_format
    val ratingCountFormat = R.string.rating_count_format
    val teacherDetailTitle = R.string.teacher_detail_title
    val teacherNamePrefix = R.string.teacher_name_prefix
    val title_cancel = R.string.title_cancel
    val title_next = R.string.title_next
}
