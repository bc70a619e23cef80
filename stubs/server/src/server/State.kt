// Part of the backend stand-in (BackendServer.kt): its state, in memory: the users (seed.json), each
// one's account (accounts.json) and the part each endpoint object keeps.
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

    private val accountSeed = load("accounts.json")

    /**
     * The one account of each user, by id, that every endpoint object reads and writes: phone and
     * verification, details, trial and gift sessions, scores, event flags and invite link. The plan
     * is the membership's (MembershipEndpoints), the sessions the teachers' (TeachersEndpoints).
     */
    val accounts: MutableMap<Int, JsonObject> = accountSeed.getAsJsonArray("accounts")
        .associate { it.asJsonObject["userId"].asInt to it.asJsonObject }.toMutableMap()

    /** The user's account; a new one starts as the seed's new student (no plan, a free trial). */
    fun account(id: Int): JsonObject = accounts.getOrPut(id) { accountSeed.getAsJsonObject("new_student").deepCopy() }

    /** The e-mail addresses a password-reset link was sent to, in order. */
    val resetLinksSent = mutableListOf<String>()

    fun userByToken(token: String?): User? = users.firstOrNull { token != null && it.token == token }

    fun userByEmail(email: String): User? = users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private val parts = mutableMapOf<Any, Any>()

    /** The part of the state that [owner], an endpoint object, keeps: made on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> part(owner: Any, make: () -> T): T = synchronized(parts) { parts.getOrPut(owner, make) as T }

    companion object {
        /** A seed file of resources/server. */
        fun load(name: String): JsonObject =
            JsonParser.parseString(State::class.java.getResource("/server/$name")!!.readText()).asJsonObject

        fun seeded(): State = State(load("seed.json"))
    }
}

fun JsonObject.str(key: String) = this[key]?.takeIf { !it.isJsonNull }?.asString.orEmpty()

fun JsonObject.int(key: String) = this[key]?.takeIf { !it.isJsonNull }?.asInt ?: 0
