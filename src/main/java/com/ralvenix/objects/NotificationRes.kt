/*
 * Gson maps the notifications answer; each entry's title, message and created_at string are shown
 * as received.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** The user's notifications, or private messages, newest first. */
data class NotificationRes(
    @SerializedName("notifications")
    val notifications: List<Notification>
) {
    data class Notification(
        @SerializedName("id")
        val id: Int,
        @SerializedName("title")
        val title: String,
        @SerializedName("message")
        val message: String,
        @SerializedName("created_at")
        val createdAt: String
    )
}
