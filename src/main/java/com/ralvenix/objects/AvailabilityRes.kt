/*
 * Gson-mapped response with a message and a list of teacher time slots, each field bound to its
 * JSON key through SerializedName.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class AvailabilityRes(
    @SerializedName("message")
    private val message: String,
    @SerializedName("teacher_slots")
    val teacherSlots: List<TeacherSlot>
) {
    /**
     * One slot: booking state arrives as an integer rather than a Boolean, and studentId is null
     * when the JSON gives none.
     */
    data class TeacherSlot(
        @SerializedName("availability_id")
        val availabilityId: Int,
        @SerializedName("day_of_week")
        val dayOfWeek: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("is_booked")
        private val isBooked: Int,
        @SerializedName("student_id")
        val studentId: Int?,
        @SerializedName("disable")
        val disable: Boolean,
        @SerializedName("teacher_id")
        val teacherId: Int,
        @SerializedName("time")
        val time: String
    )
}
