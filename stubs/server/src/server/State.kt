// Part of the backend stand-in (BackendServer.kt): its state, in memory, seeded from seed.json.
package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser

class State(val seed: JsonObject) {

    class User(
        val id: Int,
        var firstname: String,
        var lastname: String,
        var email: String,
        var password: String,
        val role: String,
        val token: String
    )

    val users: MutableList<User> = seed.getAsJsonArray("users").map {
        val u = it.asJsonObject
        User(
            u["id"].asInt, u["firstname"].asString, u["lastname"].asString, u["email"].asString,
            u["password"].asString, u["role"].asString, u["token"].asString
        )
    }.toMutableList()

    /** The e-mail addresses a password-reset link was sent to, in order. */
    val resetLinksSent = mutableListOf<String>()

    fun userByToken(token: String?): User? = users.firstOrNull { token != null && it.token == token }

    fun userByEmail(email: String): User? = users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    companion object {
        fun seeded(): State {
            val text = State::class.java.getResource("/server/seed.json")!!.readText()
            return State(JsonParser.parseString(text).asJsonObject)
        }
    }
}
