/*
 * One chat entry; isLoading and isRegenerating default to false, and audio, model and phonemes
 * default to null.
 */
package com.ralvenix.objects

data class ChatRes(
    val id: String,
    val message: String,
    private val timestamp: Long,
    val isSent: Boolean,
    val isLoading: Boolean = false,
    private val audio: String? = null,
    private val model: String? = null,
    private val phonemes: ArrayList<TTSRes.Phoneme>? = null,
    val isRegenerating: Boolean = false
)
