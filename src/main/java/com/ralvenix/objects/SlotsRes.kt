package com.ralvenix.objects

import f7.c_2

data class SlotsRes(
    @c_2("message")
    private val message: String,
    @c_2("teacher_data")
    val teacherData: TeacherData
) {
    /**
     * Of the teacher fields only firstname and slotsData are public; ratings arrive as Strings.
     */
    data class TeacherData(
        @c_2("allowsTrial")
        private val allowsTrial: Boolean,
        @c_2("averageRating")
        private val averageRating: String,
        @c_2("englishType")
        private val englishType: String,
        @c_2("firstname")
        val firstname: String,
        @c_2("lastSevenDaysTotalRatings")
        private val lastSevenDaysTotalRatings: String,
        @c_2("lastname")
        private val lastname: String,
        @c_2("slotsData")
        val slotsData: List<SlotsData>,
        @c_2("teacherId")
        private val teacherId: Int,
        @c_2("thumbnail")
        private val thumbnail: String,
        @c_2("totalRating")
        private val totalRating: String,
        @c_2("youtubeLink")
        private val youtubeLink: String
    ) {
        /**
         * startDateTime stays an unparsed String, so ordering or comparing slots needs parsing
         * first.
         */
        data class SlotsData(
            @c_2("isBooked")
            val isBooked: Boolean,
            @c_2("startDateTime")
            val startDateTime: String
        )
    }
}
