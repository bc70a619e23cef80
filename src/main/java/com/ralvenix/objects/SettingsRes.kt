/*
 * Maps a settings JSON response to a nullable maintenance flag and a nested WhatsApp support link
 * value.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

data class SettingsRes(
    @SerializedName("message")
    private val message: String,
    @SerializedName("maintenance_mode")
    val maintenanceMode: Boolean?,
    @SerializedName("supportLinks")
    val supportLinks: SupportLinks
) {
    /**
     * The hyphenated JSON key is not a legal Kotlin name, so the annotation carries it.
     */
    data class SupportLinks(
        @SerializedName("whatsapp-support-link")
        val whatsappSupportLink: WhatsappSupportLink
    )

    data class WhatsappSupportLink(
        @SerializedName("slug")
        private val slug: String,
        @SerializedName("value")
        val value: String
    )
}
