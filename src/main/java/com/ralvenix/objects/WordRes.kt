/*
 * Declares no fields itself; only its nested Response holds data, an id paired with an English
 * word.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** The learner's words: the server sends a bare array of [Response]. */
class WordRes {
    data class Response(
        @SerializedName("id")
        val id: Int,
        @SerializedName("english")
        val english: String
    )
}
