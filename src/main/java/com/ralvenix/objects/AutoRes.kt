/*
 * Gson model holding a message, a list of schedule entries and an optional change request; list
 * elements and changeRequest may be null, so readers must check them.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class AutoRes(
    @SerializedName("auto_schedule_data")
    val autoScheduleData: List<AutoScheduleData?>,

    @SerializedName("change_request")
    val changeRequest: PlanChangeRes?,

    @SerializedName("message")
    val message: String

) {
    /**
     * type has no annotation, so Gson fills it only from a key named type; as a var it can be set
     * after parsing.
     */
    data class AutoScheduleData(
        @SerializedName("day_of_week")
        val dayOfWeek: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("student_id")
        val studentId: Int,
        @SerializedName("teacher_id")
        val teacherId: Int,
        @SerializedName("time")
        val time: String,
        var type: String,
    )
}
