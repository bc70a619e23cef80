/*
 * Maps a JSON response that wraps one student's session preferences in a data object, with a
 * private message alongside.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class SessionPreferencesRes(
    @SerializedName("data")
    val data: Data,
    @SerializedName("message")
    private val message: String
) {
    /**
     * Every public field is nullable, so callers must handle null for each list and string.
     */
    data class Data(
        @SerializedName("focus_area")
        val focusArea: String?,
        @SerializedName("preferences")
        val preferences: List<String>?,
        @SerializedName("student_id")
        private val studentId: Int,
        @SerializedName("expectations")
        val expectations: List<String>?,
        @SerializedName("teacher_sex_preference")
        val teacherSexPreference: String?
    )
}
