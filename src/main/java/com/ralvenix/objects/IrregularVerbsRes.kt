/*
 * Holds one verb's base, past simple and past participle forms, each also given in Hebrew and
 * Polish, all mapped by Gson from snake_case JSON keys.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/**
 * Each translated field uses the plain form's key plus a _hebrew or _polish suffix.
 */
data class IrregularVerbsRes(
    @SerializedName("base_form")
    val baseForm: String,
    @SerializedName("past_simple")
    val pastSimple: String,
    @SerializedName("past_participle")
    val pastParticiple: String,
    @SerializedName("base_form_hebrew")
    val baseFormHebrew: String,
    @SerializedName("past_simple_hebrew")
    val pastSimpleHebrew: String,
    @SerializedName("past_participle_hebrew")
    val pastParticipleHebrew: String,
    @SerializedName("base_form_polish")
    val baseFormPolish: String,
    @SerializedName("past_simple_polish")
    val pastSimplePolish: String,
    @SerializedName("past_participle_polish")
    val pastParticiplePolish: String
)
