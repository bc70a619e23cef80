package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** The server's plain answer: its message. */
data class Res(
    @SerializedName("message")
    val message: String
)
