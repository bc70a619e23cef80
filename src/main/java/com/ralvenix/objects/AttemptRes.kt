/*
 * Gson model for a reply listing answers, each tied to a material by materialId, with createdAt
 * kept as the raw string.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class AttemptRes(
    @SerializedName("message")
    val message: String,
    @SerializedName("answers")
    val answers: ArrayList<Answers>) {
    data class Answers(
        @SerializedName("answer")
        val answer: String,
        @SerializedName("material_id")
        val materialId: Int,
        @SerializedName("created_at")
        val createdAt: String,
        @SerializedName("id")
        val id: Int
    )
}
