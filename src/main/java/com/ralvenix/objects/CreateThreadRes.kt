/*
 * Gson-mapped reply pairing a message with a ThreadRes.Thread record.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class CreateThreadRes(
    @SerializedName("message")
    val message: String,
    @SerializedName("thread")
    val thread: ThreadRes.Thread
)
