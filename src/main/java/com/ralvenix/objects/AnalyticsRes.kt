package com.ralvenix.objects

import f7.c_2

data class AnalyticsRes(
    @c_2("lastMonth")
    val lastMonth: LastMonth,
    @c_2("months")
    val months: List<LastMonth>
) {
    /**
     * Shared by lastMonth and every months entry; totalScore is a String, not a number.
     */
    data class LastMonth(
        @c_2("level_name")
        val levelName: String,
        @c_2("month")
        val month: String,
        @c_2("total_score")
        val totalScore: String,
        @c_2("level_description")
        val levelDescription: String
    )
}
