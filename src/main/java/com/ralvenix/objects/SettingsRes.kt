package com.ralvenix.objects

import f7.c_2

/**
 * maintenanceMode is nullable, so null, false and true are distinct; supportLinks is non-null.
 */
data class SettingsRes(
    @c_2("message")
    private val message: String,
    @c_2("maintenance_mode")
    val maintenanceMode: Boolean?,
    @c_2("supportLinks")
    val supportLinks: SupportLinks
) {
    data class SupportLinks(
        @c_2("whatsapp-support-link")
        val whatsappSupportLink: WhatsappSupportLink
    )

    /**
     * Only value is public; slug stays private.
     */
    data class WhatsappSupportLink(
        @c_2("slug")
        private val slug: String,
        @c_2("value")
        val value: String
    )
}
