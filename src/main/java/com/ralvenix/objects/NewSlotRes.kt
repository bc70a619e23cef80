/*
 * Models a reply listing teachers and their time slots: the outer object holds a message and
 * teacher records, and each teacher carries rating figures, profile fields and a nested list of
 * slots.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class NewSlotRes(

    @SerializedName("message")
    val message: String,
    @SerializedName("teachers_data")
    val teachersData: List<TeachersData>
) {
    /**
     * Ratings and rating counts arrive as strings, so callers must parse them before doing
     * arithmetic; thumbnail and youtubeLink are the only nullable fields in this record.
     */
    data class TeachersData(
        @SerializedName("averageRating")
        val averageRating: String,
        @SerializedName("englishType")
        val englishType: String,
        @SerializedName("firstname")
        val firstname: String,
        @SerializedName("lastSevenDaysTotalRatings")
        val lastSevenDaysTotalRatings: String,
        @SerializedName("lastname")
        val lastname: String,
        @SerializedName("slotsData")
        val slotsData: List<SlotsData>,
        @SerializedName("teacherId")
        val teacherId: Int,
        @SerializedName("thumbnail")
        val thumbnail: String?,
        @SerializedName("totalRating")
        val totalRating: String,
        @SerializedName("allowsTrial")
        val allowsTrial: Boolean,
        @SerializedName("youtubeLink")
        val youtubeLink: String?
    ) {
        /**
         * One slot, with its start time kept as the raw JSON string.
         */
        data class SlotsData(
            @SerializedName("isBooked")
            val isBooked: Boolean,
            @SerializedName("startDateTime")
            val startDateTime: String
        )
    }
}
