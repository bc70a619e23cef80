package com.ralvenix.objects

import f7.c_2

data class SessionPreferencesRes(
    @c_2("data")
    val data: Data,
    @c_2("message")
    private val message: String
) {
    /**
     * focusArea and preferences are both nullable; a null preferences list differs from an empty
     * one.
     */
    data class Data(
        @c_2("focus_area")
        val focusArea: String?,
        @c_2("preferences")
        val preferences: List<String>?,
        @c_2("student_id")
        private val studentId: Int
    )
}
