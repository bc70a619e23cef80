package com.ralvenix

/** View ids, as the screens name them. */
object IdIds {
    val calendarViewId = R.id.calendarView
    val confirmButtonId = R.id.tvConfirm
    val filterMenuItemId = R.id.filter
    val resetButtonId = R.id.tvReset
    val viewPagerId = R.id.viewPager
}
