/*
 * Gson maps the list of threads; each thread's string id identifies it in the AI endpoints.
 */
package com.ralvenix.objects

import com.google.gson.annotations.SerializedName

/** The user's AI conversation threads: homework threads of sessions and practice threads. */
data class ThreadRes(
    @SerializedName("threads")
    val threads: List<Thread>
) {
    /**
     * ConversationFragment reads completed to close the thread's input.
     */
    data class Thread(
        @SerializedName("id")
        val id: String,
        @SerializedName("title")
        val title: String,
        @SerializedName("created_at")
        val createdAt: String,
        @SerializedName("completed")
        val completed: Boolean
    )
}
