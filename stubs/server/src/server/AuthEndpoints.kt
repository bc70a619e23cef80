// Part of the backend stand-in (BackendServer.kt): sign-up (with the inviter's referral) and login
// by phone with an SMS code, the user's profile (with its photo), a teacher's bio and the teacher
// application. Phone, verification and details are the user's account's (State); a number is kept
// in one form: "+972" and "586543210", without spaces or the trunk 0.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import server.BackendServer.Companion.EMAIL
import server.BackendServer.Companion.form
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import server.BackendServer.Companion.multipart
import server.TeachersEndpoints.SERVER_TIME
import java.time.LocalDateTime
import java.util.UUID
import kotlin.random.Random

object AuthEndpoints {

    /** One server's sign-in state. */
    class Auth(val state: State) {
        /** The last code sent to each phone number ("+972501234567"), as the SMS carries it. */
        val codes = mutableMapOf<String, String>()
        val teacherApplications = mutableListOf<JsonObject>()
        /** Uploaded photos by file name, served at /uploads/<name>. */
        val uploads = mutableMapOf<String, ByteArray>()

        /** A number as the accounts keep it: country code and national number; null if it is none.
         *  The account's `phone` ("+972502345678") finds it; its `countryCode` is the profile's, which the home may change. */
        fun phone(number: String): Pair<String, String>? = try {
            val parsed = PhoneNumberUtil.getInstance().parse(number, null)
            "+${parsed.countryCode}" to "${parsed.nationalNumber}"
        } catch (e: NumberParseException) {
            null
        }

        fun userByPhone(number: String): State.User? = phone(number)?.let { (code, mobile) ->
            state.users.firstOrNull { state.accounts[it.id]?.str("phone") == code + mobile }
        }

        fun newUser(firstname: String, lastname: String, countryCode: String, mobile: String, verified: Int): State.User {
            val user = State.User((state.users.maxOfOrNull { it.id } ?: 0) + 1, firstname, lastname, "", "",
                "student", "token-" + UUID.randomUUID())
            state.users += user
            state.account(user.id).apply {
                addProperty("phone", countryCode + mobile)
                addProperty("countryCode", countryCode)
                addProperty("mobile", mobile)
                addProperty("verified", verified)
            }
            return user
        }
    }

    /** The sign-in state of a running server (tests read the codes sent). */
    fun of(server: BackendServer): Auth = server.state.part(this) { Auth(server.state) }

    fun register(server: BackendServer) {
        val auth = of(server)
        val state = server.state

        fun checkCode(phone: String, code: String): Boolean {
            val sent = auth.codes[phone]
            if (sent == null || sent != code) return false
            auth.codes.remove(phone)
            return true
        }

        // a sign-up with an inviter's referral id joins the inviter's referrals and sets the inviter's gift flag
        server.route("POST", "/api/signup") { request ->
            val b = request.body
            val phone = auth.phone(b.str("countryCode") + b.str("mobile"))
            val inviter = state.users.firstOrNull { it.id.toString() == b.str("referralId") }
            when {
                b.str("firstName").isEmpty() -> message(422, "The first name field is required.")
                phone == null -> message(422, "The phone number is invalid.")
                auth.userByPhone(phone.first + phone.second) != null -> message(422, "The phone number has already been taken.")
                else -> {
                    val user = auth.newUser(b.str("firstName"), b.str("lastName"), phone.first, phone.second, 0)
                    state.account(user.id).addProperty("timeZone", b.str("timezone"))
                    state.account(user.id).addProperty("language", b.str("language"))
                    if (inviter != null) {
                        ReportsEndpoints.state(server).referrals.getOrPut(inviter.id) { JsonArray() }.add(BackendServer.gson.toJsonTree(mapOf(
                            "created_at" to LocalDateTime.now().format(SERVER_TIME), "email" to "", "first_name" to user.firstname,
                            "gender" to "", "last_name" to user.lastname, "profile_image" to "", "user_id" to user.id
                        )))
                        state.account(inviter.id).addProperty("invitedGiftEvent", 1)
                    }
                    json(201, HomeEndpoints.userRes(server, user))
                }
            }
        }

        // the SMS goes to the number as sent, so it must be in international form (no trunk 0)
        server.route("POST", "/api/otp/send") { request ->
            val sent = request.body.str("phoneNumber")
            val phone = auth.phone(sent)?.let { it.first + it.second }?.takeIf { it == sent }
                ?: return@route message(422, "The phone number is invalid.")
            val code = "%06d".format(Random.nextInt(1_000_000))
            auth.codes[phone] = code
            println("SMS to $phone: your code is $code")
            message(200, "A code has been sent to $phone.")
        }

        // the sign-up's check of the code: the account's phone becomes verified
        server.route("POST", "/api/otp/verify") { request ->
            val phone = auth.phone(request.body.str("phoneNumber"))?.let { it.first + it.second }.orEmpty()
            val user = auth.userByPhone(phone) ?: return@route message(404, "No account has this phone number.")
            if (!checkCode(phone, request.body.str("code"))) return@route message(422, "The code is invalid.")
            state.account(user.id).addProperty("verified", 1)
            json(200, HomeEndpoints.userRes(server, user))
        }

        // login by code: a phone number the server does not know becomes a new student
        server.route("POST", "/api/login/otp") { request ->
            val phone = auth.phone(request.body.str("mobile")) ?: return@route message(422, "The code is invalid.")
            if (!checkCode(phone.first + phone.second, request.body.str("code"))) return@route message(422, "The code is invalid.")
            val user = auth.userByPhone(phone.first + phone.second) ?: auth.newUser("", "", phone.first, phone.second, 1)
            state.account(user.id).addProperty("verified", 1)
            json(200, HomeEndpoints.userRes(server, user))
        }

        // a new number for the signed-in account, unverified until its code comes back
        server.route("POST", "/api/verify-phone") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val form = form(request.raw.toString(Charsets.UTF_8))
            val phone = auth.phone(form["countryCode"].orEmpty() + form["mobile"].orEmpty())
            val owner = phone?.let { auth.userByPhone(it.first + it.second) }
            when {
                phone == null -> message(422, "The phone number is invalid.")
                owner != null && owner.id != user.id -> message(422, "The phone number has already been taken.")
                else -> {
                    state.account(user.id).addProperty("phone", phone.first + phone.second)
                    state.account(user.id).addProperty("countryCode", phone.first)
                    state.account(user.id).addProperty("mobile", phone.second)
                    state.account(user.id).addProperty("verified", 0)
                    json(200, HomeEndpoints.userRes(server, user))
                }
            }
        }

        server.route("POST", "/api/profile/update") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val parts = multipart(request.raw, request.contentType)
            fun text(name: String) = parts[name]?.second?.toString(Charsets.UTF_8)?.trim()
            val email = text("email")
            when {
                text("firstName").isNullOrEmpty() -> return@route message(422, "The first name field is required.")
                email != null && !EMAIL.matches(email) -> return@route message(422, "The email must be a valid email address.")
                email != null && state.users.any { it.id != user.id && it.email.equals(email, true) } ->
                    return@route message(422, "The email has already been taken.")
            }
            user.firstname = text("firstName")!!
            user.lastname = text("lastName").orEmpty()
            if (email != null && user.email.isEmpty()) user.email = email
            val a = state.account(user.id)
            for ((part, key) in listOf("timezone" to "timeZone", "language" to "language", "introduction" to "introduction",
                "altEmail" to "altEmail", "ageGroup" to "ageGroup", "introductionVideo" to "introductionVideo",
                "bio" to "bio", "attainment" to "attainment")) {
                text(part)?.let { a.addProperty(key, it) }
            }
            parts["profileImage"]?.let { (fileName, bytes) ->
                val name = "${user.id}-${UUID.randomUUID()}." + (fileName ?: "img").substringAfterLast('.', "jpg")
                auth.uploads[name] = bytes
                a.addProperty("profileImage", name)
            }
            json(200, HomeEndpoints.userRes(server, user))
        }

        server.route("GET", "/uploads/([^/]+)") { request ->
            val bytes = auth.uploads[request.params[0]] ?: return@route message(404, "Not found.")
            BackendServer.Reply(200, "", "image/jpeg", bytes)
        }

        server.route("PUT", "/api/users/(\\d+)/bio") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            if (request.params[0].toInt() != user.id) return@route message(403, "This action is unauthorized.")
            val b = request.body
            if (b.str("bio").isBlank() || b.str("attainment").isBlank()) {
                return@route message(422, "The bio and attainment fields are required.")
            }
            val a = state.account(user.id)
            for (key in listOf("bio", "attainment", "introductionVideo")) a.addProperty(key, b.str(key))
            message(200, "Your details have been submitted for review.")
        }

        server.route("POST", "/api/teacher-application") { request ->
            val b = request.body
            val missing = listOf("birthDate", "gender", "bio", "attainment").filter { b.str(it).isBlank() }
            if (missing.isNotEmpty()) return@route message(422, "Missing: ${missing.joinToString()}.")
            auth.teacherApplications += b.deepCopy().apply { request.user?.let { addProperty("userId", it.id) } }
            message(201, "Your application has been received.")
        }

    }
}
