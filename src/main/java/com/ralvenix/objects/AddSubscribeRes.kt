/*
 * Gson turns a subscribe reply into these classes, binding each JSON key named in @SerializedName
 * to its property; the subscriber object is parsed as SubscribeSlotRes.SubscribedSlot.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class AddSubscribeRes(
    @SerializedName("message")
    val message: String,
    @SerializedName("subscriber")
    val subscriber: SubscribeSlotRes.SubscribedSlot
) {
    data class Subscriber(
        @SerializedName("date")
        val date: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("student_id")
        val studentId: Int,
        @SerializedName("teacher_id")
        val teacherId: Int,
        @SerializedName("time")
        val time: String
    )
}
