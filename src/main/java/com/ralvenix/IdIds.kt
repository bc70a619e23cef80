package com.ralvenix

/** View ids, as the screens name them. */
object IdIds {
    val btnSubmit = R.id.btnSubmit
    val countryCodePicker = R.id.countryCodePicker
    val etPhoneNumber = R.id.etPhoneNumber
}
