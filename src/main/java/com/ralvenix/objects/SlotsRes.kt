/*
 * Maps a JSON response for one teacher's time slots: SlotsRes wraps TeacherData, which holds
 * profile fields and a list of SlotsData. Only firstname and slotsData are public to callers.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class SlotsRes(
    @SerializedName("message")
    private val message: String,
    @SerializedName("teacher_data")
    val teacherData: TeacherData
) {
    /**
     * Ratings arrive as Strings, so any numeric use means parsing them first.
     */
    data class TeacherData(
        @SerializedName("allowsTrial")
        private val allowsTrial: Boolean,
        @SerializedName("averageRating")
        private val averageRating: String,
        @SerializedName("englishType")
        private val englishType: String,
        @SerializedName("firstname")
        val firstname: String,
        @SerializedName("lastSevenDaysTotalRatings")
        private val lastSevenDaysTotalRatings: String,
        @SerializedName("lastname")
        private val lastname: String,
        @SerializedName("slotsData")
        val slotsData: List<SlotsData>,
        @SerializedName("teacherId")
        private val teacherId: Int,
        @SerializedName("thumbnail")
        private val thumbnail: String,
        @SerializedName("totalRating")
        private val totalRating: String,
        @SerializedName("youtubeLink")
        private val youtubeLink: String
    ) {
        /**
         * startDateTime is a raw String that callers must parse, and isBooked tells taken slots
         * from open ones.
         */
        data class SlotsData(
            @SerializedName("isBooked")
            val isBooked: Boolean,
            @SerializedName("startDateTime")
            val startDateTime: String
        )
    }
}
