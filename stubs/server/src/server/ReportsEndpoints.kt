// Part of the backend stand-in (BackendServer.kt): analytics, notifications and private messages,
// referrals (AuthEndpoints adds a sign-up's), the gift-invitation event (the user's account's), the
// learner's words, AI threads and chat, and session reports, per user, seeded from reports.json. The
// AI is a plain stand-in: it counts the words of the learner's answer and asks the next question of
// the seed's list.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import java.time.Instant

object ReportsEndpoints {

    /** This area's state of one server, per user id. */
    class ReportsState(val seed: JsonObject) {
        private fun perUser(key: String): MutableMap<Int, JsonArray> =
            seed.getAsJsonObject(key).entrySet().associate { it.key.toInt() to it.value.asJsonArray }.toMutableMap()

        val analytics = perUser("analytics")
        val notifications = perUser("notifications")
        val referrals = perUser("referrals")
        val words = perUser("words")
        val reports = perUser("reports")
        /** Threads: id, user, title, created_at, completed, type (practice or homework). */
        val threads: MutableList<JsonObject> = seed.getAsJsonArray("threads").map { it.asJsonObject }.toMutableList()
        val messages: MutableMap<String, JsonArray> =
            seed.getAsJsonObject("messages").entrySet().associate { it.key to it.value.asJsonArray }.toMutableMap()
        val prompts: List<String> = seed.getAsJsonArray("ai_prompts").map { it.asString }
        private var nextId = 1000

        fun newId(): Int = nextId++
    }

    fun state(server: BackendServer): ReportsState = server.state.part(this) { ReportsState(State.load("reports.json")) }

    fun register(server: BackendServer) {
        val state = state(server)

        fun unauthenticated() = message(401, "Unauthenticated.")

        server.route("GET", "/api/analytics") { request ->
            val user = request.user ?: return@route unauthenticated()
            val months = state.analytics[user.id] ?: JsonArray()
            val last = months.map { it.asJsonObject }.lastOrNull { it["month"].asString != "0" }
                ?: return@route message(404, "No analytics yet: your scores appear after your first session.")
            json(200, JsonObject().apply { add("lastMonth", last); add("months", months) })
        }

        server.route("GET", "/api/notifications") { request ->
            val user = request.user ?: return@route unauthenticated()
            val type = request.query["type"]?.toIntOrNull() ?: 0
            val list = (state.notifications[user.id] ?: JsonArray()).map { it.asJsonObject }
                .filter { it["type"].asInt == type }.sortedByDescending { it["created_at"].asString }
            json(200, mapOf("notifications" to list))
        }

        server.route("GET", "/api/referrals") { request ->
            val user = request.user ?: return@route unauthenticated()
            json(200, mapOf("referrals" to (state.referrals[user.id] ?: JsonArray())))
        }

        // the celebration of an invited friend's sign-up was shown: the flag the home reads is cleared
        server.route("PUT", "/api/gift-invitation") { request ->
            val user = request.user ?: return@route unauthenticated()
            val event = request.body["invitedGiftSessionEvent"]?.asString?.toIntOrNull()
                ?: return@route message(422, "The invitedGiftSessionEvent field is required.")
            server.state.account(user.id).addProperty("invitedGiftEvent", event)
            message(200, "Saved.")
        }

        server.route("GET", "/api/words") { request ->
            val user = request.user ?: return@route unauthenticated()
            json(200, state.words[user.id] ?: JsonArray())
        }

        server.route("GET", "/api/words/export") { request ->
            val user = request.user ?: return@route unauthenticated()
            val rows = (state.words[user.id] ?: JsonArray()).map { it.asJsonObject["english"].asString }.sortedBy { it.lowercase() }
            BackendServer.Reply(200, "word\n" + rows.joinToString("\n") + "\n", "text/csv; charset=utf-8")
        }

        fun threadOf(user: State.User, id: String) =
            state.threads.firstOrNull { it["id"].asString == id && it["user"].asInt == user.id }

        fun publicThread(thread: JsonObject) = JsonObject().apply {
            for (key in listOf("id", "title", "created_at", "completed")) add(key, thread[key])
        }

        server.route("GET", "/api/ai/threads") { request ->
            val user = request.user ?: return@route unauthenticated()
            val practice = state.threads.filter { it["user"].asInt == user.id && it["type"].asString == "practice" }
                .sortedByDescending { it["created_at"].asString }
            json(200, mapOf("threads" to practice.map { publicThread(it) }))
        }

        server.route("POST", "/api/ai/threads") { request ->
            val user = request.user ?: return@route unauthenticated()
            val title = request.body["title"]?.asString?.takeIf { it.isNotBlank() }
                ?: return@route message(422, "The title field is required.")
            val thread = JsonObject().apply {
                addProperty("id", "t${state.newId()}")
                addProperty("user", user.id)
                addProperty("title", title)
                addProperty("created_at", Instant.now().toString())
                addProperty("completed", false)
                addProperty("type", "practice")
            }
            state.threads += thread
            state.messages[thread["id"].asString] = JsonArray()
            json(201, mapOf("message" to "Thread created.", "thread" to publicThread(thread)))
        }

        server.route("GET", "/api/ai/threads/([^/]+)/messages") { request ->
            val user = request.user ?: return@route unauthenticated()
            val thread = threadOf(user, request.params[0]) ?: return@route message(404, "No such thread.")
            json(200, state.messages.getOrPut(thread["id"].asString) { JsonArray() })
        }

        server.route("POST", "/api/ai/threads/([^/]+)/messages") { request ->
            val user = request.user ?: return@route unauthenticated()
            val thread = threadOf(user, request.params[0]) ?: return@route message(404, "No such thread.")
            if (thread["completed"].asBoolean) return@route message(422, "This conversation is finished.")
            val text = request.body["message"]?.asString?.trim().orEmpty()
            if (text.isEmpty()) return@route message(422, "The message field is required.")
            val list = state.messages.getOrPut(thread["id"].asString) { JsonArray() }
            fun add(message: String, sent: Boolean) = list.add(JsonObject().apply {
                addProperty("id", "m${state.newId()}")
                addProperty("message", message)
                addProperty("timestamp", System.currentTimeMillis())
                addProperty("isSent", sent)
            })
            add(text, true)
            val answers = list.count { it.asJsonObject["isSent"].asBoolean }
            val words = text.split(Regex("\\s+")).size
            add("You used $words words. " + state.prompts[(answers - 1) % state.prompts.size], false)
            json(200, list)
        }

        server.route("POST", "/api/ai/threads/([^/]+)/complete") { request ->
            val user = request.user ?: return@route unauthenticated()
            val thread = threadOf(user, request.params[0]) ?: return@route message(404, "No such thread.")
            thread.addProperty("completed", true)
            json(200, mapOf("message" to "Practice completed.", "thread" to publicThread(thread)))
        }

        server.route("GET", "/api/appointments/(\\d+)/report") { request ->
            val user = request.user ?: return@route unauthenticated()
            val id = request.params[0].toInt()
            val appointment = (state.reports[user.id] ?: JsonArray()).map { it.asJsonObject }
                .firstOrNull { it["id"].asInt == id } ?: return@route message(404, "No such session.")
            val copy = appointment.deepCopy()
            appointment["thread"]?.takeIf { it.isJsonPrimitive }?.let { ref ->
                copy.add("thread", threadOf(user, ref.asString)?.let { publicThread(it) })
            }
            json(200, mapOf("appointment" to copy, "message" to "Session report"))
        }
    }
}
