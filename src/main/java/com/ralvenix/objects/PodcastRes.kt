/*
 * Holds one podcast entry; with no SerializedName, JSON keys must match the property names
 * exactly, and state is mutable with a default of 0.
 */
package com.ralvenix.objects

data class PodcastRes(
    val id: Int,
    val audio: String,
    val title: String,
    val subTitle: String,
    val spotifyLink: String,
    val type: String,
    val content: String,
    var state: Int = 0
)
