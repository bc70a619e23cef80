package com.ralvenix

/** View and menu-item ids, as the screens name them. */
object IdIds {
    val action_save = R.id.action_save
    val btnSubmit = R.id.btnSubmit
    val countryCodePicker = R.id.countryCodePicker
    val etPhoneNumber = R.id.etPhoneNumber
}
