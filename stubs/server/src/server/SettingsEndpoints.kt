// Part of the backend stand-in (BackendServer.kt): the settings a user keeps (reminders,
// notification settings, session preferences, payment settings), each per user, seeded from
// settings.json: the defaults every user starts with, and what some users have already saved.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import server.BackendServer.Companion.EMAIL
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message

object SettingsEndpoints {

    private val REMINDERS = listOf(
        "has_ivr_2_5_minutes", "has_whatsapp_5_minutes", "has_whatsapp_30_minutes", "has_whatsapp_3_hours",
        "has_email_10_minutes_zoom_data"
    )
    private val NOTIFICATIONS = listOf("has_general", "has_daily_words", "has_session_confirmation", "has_session_reports")

    /** One server's settings, by user id. */
    class Store(seed: JsonObject) {
        private val defaults = seed
        val reminders = mutableMapOf<Int, JsonObject>()
        val notificationSettings = mutableMapOf<Int, JsonObject>()
        val sessionPreferences = byUser(seed.getAsJsonObject("session_preferences"))
        val payPalEmails = byUser(seed.getAsJsonObject("payment_settings")).mapValues { it.value["payPalEmail"].asString }
            .toMutableMap()

        fun reminders(userId: Int) = reminders.getOrPut(userId) { defaults.getAsJsonObject("reminders").deepCopy() }

        fun notificationSettings(userId: Int) = notificationSettings.getOrPut(userId) {
            defaults.getAsJsonObject("notification_settings").deepCopy().apply { addProperty("id", userId) }
        }

        private fun byUser(saved: JsonObject) =
            saved.entrySet().associate { it.key.toInt() to it.value.asJsonObject }.toMutableMap()
    }

    /** The settings this server keeps, for tests to read. */
    fun store(server: BackendServer): Store = server.state.part(this) { Store(State.load("settings.json")) }

    fun register(server: BackendServer) {
        val store = store(server)

        server.route("GET", "/api/reminders") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            json(200, store.reminders(user.id))
        }

        server.route("POST", "/api/reminders") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val flags = REMINDERS.associateWith { flag(request.body[it]) }
            if (flags.values.any { it == null }) return@route message(422, "Every reminder must be 1 or 0.")
            flags.forEach { (key, value) -> store.reminders(user.id).addProperty(key, value) }
            message(200, "Your reminders have been saved.")
        }

        server.route("GET", "/api/notification-settings") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            json(200, store.notificationSettings(user.id))
        }

        server.route("POST", "/api/notification-settings") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val flags = NOTIFICATIONS.associateWith { flag(request.body[it]) }
            if (flags.values.any { it == null }) return@route message(422, "Every setting must be on or off.")
            flags.forEach { (key, value) -> store.notificationSettings(user.id).addProperty(key, value) }
            message(200, "Your notification settings have been saved.")
        }

        server.route("GET", "/api/session-preferences") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val saved = store.sessionPreferences[user.id] ?: return@route message(404, "No session preferences yet.")
            json(200, preferences(user.id, saved, "Session preferences."))
        }

        for (method in listOf("POST", "PUT")) server.route(method, "/api/session-preferences") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val exists = store.sessionPreferences.containsKey(user.id)
            val expectations = request.body["expectations"]
            val gender = request.body["teacher_sex_preference"]
            when {
                method == "POST" && exists -> message(422, "Session preferences exist already; update them.")
                method == "PUT" && !exists -> message(404, "No session preferences yet.")
                expectations !is JsonArray || expectations.size() == 0 -> message(422, "Choose at least one expectation.")
                else -> {
                    val saved = JsonObject().apply {
                        add("expectations", expectations)
                        add("teacher_sex_preference", gender)
                    }
                    store.sessionPreferences[user.id] = saved
                    json(200, preferences(user.id, saved, "Your session preferences have been saved."))
                }
            }
        }

        server.route("POST", "/api/payment-settings") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val email = request.body["payPalEmail"]?.asString.orEmpty()
            if (!EMAIL.matches(email)) return@route message(422, "The PayPal email must be a valid email address.")
            store.payPalEmails[user.id] = email
            message(200, "Your payment settings have been saved.")
        }
    }

    /** A flag sent as 1/0 or true/false, as 1 or 0; null for anything else. */
    private fun flag(value: JsonElement?): Int? {
        val primitive = value?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
        return when {
            primitive.isBoolean -> if (primitive.asBoolean) 1 else 0
            primitive.isNumber && primitive.asInt in 0..1 -> primitive.asInt
            else -> null
        }
    }

    private fun preferences(userId: Int, saved: JsonObject, text: String) = JsonObject().apply {
        add("data", saved.deepCopy().apply { addProperty("student_id", userId) })
        addProperty("message", text)
    }
}
