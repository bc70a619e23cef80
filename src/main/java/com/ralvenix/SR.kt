package com.ralvenix

/** String resource ids, as the screens name them. */
object SR {
    val faq = R.string.faq
    val change_password = R.string.change_password
    val enter_current_password = R.string.enter_current_password
    val enter_new_password = R.string.enter_new_password
    val enter_confirm_password = R.string.enter_confirm_password
    val password_mismatch = R.string.password_mismatch
    val enter_email = R.string.enter_email
    val invalid_email = R.string.invalid_email
    val beginner = R.string.beginner
    val intermediate = R.string.intermediate
    val advanced = R.string.advanced
}
