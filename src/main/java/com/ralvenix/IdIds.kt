package com.ralvenix

/** View and menu item resource ids, as the screens name them. */
/** View and menu-item ids, as the screens name them. */
object IdIds {
    val action_save = R.id.action_save
    val action_speak = R.id.action_speak
    val actionSearch = R.id.actionSearch
    val btnAfternoon = R.id.btnAfternoon
    val btnBeginner = R.id.btnBeginner
    val btnBusiness = R.id.btnBusiness
    val btnChildren = R.id.btnChildren
    val btnEvening = R.id.btnEvening
    val btnFemale = R.id.btnFemale
    val btnLevel = R.id.btnLevel
    val btnMale = R.id.btnMale
    val btnMorning = R.id.btnMorning
    val btnOther = R.id.btnOther
    val calendarViewId = R.id.calendarView
    val chipFriday = R.id.chipFriday
    val chipGroupDays = R.id.chipGroupDays
    val chipMonday = R.id.chipMonday
    val chipSaturday = R.id.chipSaturday
    val chipSunday = R.id.chipSunday
    val chipThursday = R.id.chipThursday
    val chipTuesday = R.id.chipTuesday
    val chipWednesday = R.id.chipWednesday
    val confirmButtonId = R.id.tvConfirm
    val etTitle = R.id.etTitle
    val filterMenuItemId = R.id.filter
    val ivClose = R.id.ivClose
    val ivTeacherProfile = R.id.ivTeacherProfile
    val llRating = R.id.llRating
    val resetButtonId = R.id.tvReset
    val rvReviews = R.id.rvReviews
    val toggleEnglishType = R.id.toggleEnglishType
    val toggleGender = R.id.toggleGender
    val toggleTimeSlot = R.id.toggleTimeSlot
    val tvApply = R.id.tvApply
    val tvBio = R.id.tvBio
    val tvClearAll = R.id.tvClearAll
    val tvNewLevel = R.id.tvNewLevel
    val tvRating = R.id.tvRating
    val tvScoreProgress = R.id.tvScoreProgress
    val tvTeacherAge = R.id.tvTeacherAge
    val tvTeacherName = R.id.tvTeacherName
    val tvTitle = R.id.tvTitle
    val tvWeeklyRatings = R.id.tvWeeklyRatings
    val viewPagerId = R.id.viewPager
    val btnSubmit = R.id.btnSubmit
    val countryCodePicker = R.id.countryCodePicker
    val etPhoneNumber = R.id.etPhoneNumber
}
