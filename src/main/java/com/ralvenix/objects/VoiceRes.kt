/*
 * Holds one voice choice, where isSelected is mutable and defaults to false.
 */
package com.ralvenix.objects

data class VoiceRes(
    val name: String,
    val image: Int,
    private val fileName: String,
    var isSelected: Boolean = false
)
