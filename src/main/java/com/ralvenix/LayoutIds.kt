package com.ralvenix

/** Layout resource ids, as the screens name them. */
object LayoutIds {
    val bottomSheetFilter = R.layout.bottom_sheet_filter
    val dialogLevelProgress = R.layout.dialog_level_progress
    val dialogReviews = R.layout.dialog_reviews
    val dialogTeacherDetail = R.layout.dialog_teacher_detail
    val dropdownItem = R.layout.dropdown_item
    val filterDialogLayoutId = R.layout.layout_filter_dialog
    val bottomSheetChangeNumber = R.layout.bottom_sheet_change_number
}
