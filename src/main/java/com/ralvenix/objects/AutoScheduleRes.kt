/*
 * Gson model for one day's time slots, where index and day label the day and response lists its
 * slots.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class AutoScheduleRes(
    @SerializedName("index")
    val index: Int,
    @SerializedName("day")
    val day:String,
    @SerializedName("response")
    val response: List<Response>,
) {
    /**
     * isBooked is numeric while disable is a Boolean. isReservedByMe and isSelected have no
     * annotation and are matched by name, and isSelected is a var so a slot can be marked after
     * parsing.
     */
    data class Response(
        @SerializedName("id")
        val id: Int,

        @SerializedName("teacher_id")
        val teacherId: Int,
        @SerializedName("availability_id")
        val availabilityId: Int,
        @SerializedName("day_of_week")
        val dayOfWeek: String,
        @SerializedName("time")
        val time: String,
        @SerializedName("is_booked")
        val isBooked: Int,

        @SerializedName("disable")
        val disable: Boolean,
        val isReservedByMe: Boolean,

        var isSelected: Boolean = false,
    )
}
