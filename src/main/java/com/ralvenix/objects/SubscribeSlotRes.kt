package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** The times and days with a teacher the user asked to be told about when they free up. */
data class SubscribeSlotRes(
    @SerializedName("message")
    val message: String,
    @SerializedName("subscribedSlots")
    val subscribedSlots: ArrayList<SubscribedSlot>?
) {
    /** [time] "HH:mm:ss", empty for a whole [date] ("yyyy-MM-dd"). */
    data class SubscribedSlot(
        @SerializedName("id")
        val id: Int,
        @SerializedName("teacher_id")
        val teacherId: Int,
        @SerializedName("date")
        val date: String,
        @SerializedName("time")
        val time: String?,
        @SerializedName("student_id")
        val studentId: Int
    )
}
