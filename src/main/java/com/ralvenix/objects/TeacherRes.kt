/*
 * Gson maps the list of teachers for the picker.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** Every teacher, for the auto-schedule's teacher picker. */
data class TeacherRes(
    @SerializedName("data")
    val data: List<Teacher>
) {
    /**
     * isSelected has no serialized name and defaults to false; it holds the picker's selection.
     */
    data class Teacher(
        @SerializedName("id")
        val id: Int,
        @SerializedName("firstname")
        val firstname: String,
        @SerializedName("isTeacherForChildren")
        val isTeacherForChildren: Boolean,
        var isSelected: Boolean = false
    )
}
