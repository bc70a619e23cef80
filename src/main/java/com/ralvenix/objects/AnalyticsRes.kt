/*
 * Gson maps an analytics reply onto these classes: the latest month's level and score, plus a list
 * of months sharing that same LastMonth shape.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class AnalyticsRes(
    @SerializedName("lastMonth")
    val lastMonth: LastMonth,
    @SerializedName("months")
    val months: List<LastMonth>
) {
    data class LastMonth(
        @SerializedName("level_name")
        val levelName: String,
        @SerializedName("month")
        val month: String,
        @SerializedName("total_score")
        val totalScore: String,
        @SerializedName("level_description")
        val levelDescription: String
    )
}
