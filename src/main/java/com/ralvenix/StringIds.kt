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
}
