package com.ralvenix.objects

import f7.c_2

data class AddSubscribeRes(
    @c_2("message")
    val message: String,
    @c_2("subscriber")
    val subscriber: SubscribeSlotRes.SubscribedSlot
) {
    /**
     * date and time stay as separate strings; parsing or combining them is left to callers.
     */
    data class Subscriber(
        @c_2("date")
        val date: String,
        @c_2("id")
        val id: Int,
        @c_2("student_id")
        val studentId: Int,
        @c_2("teacher_id")
        val teacherId: Int,
        @c_2("time")
        val time: String
    )
}
