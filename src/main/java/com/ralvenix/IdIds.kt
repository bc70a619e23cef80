package com.ralvenix

/** View and menu-item ids, as the screens name them. */
object IdIds {
    val action_save = R.id.action_save
    val action_speak = R.id.action_speak
    val calendarViewId = R.id.calendarView
    val confirmButtonId = R.id.tvConfirm
    val filterMenuItemId = R.id.filter
    val resetButtonId = R.id.tvReset
    val viewPagerId = R.id.viewPager
    val btnSubmit = R.id.btnSubmit
    val countryCodePicker = R.id.countryCodePicker
    val etPhoneNumber = R.id.etPhoneNumber
}
