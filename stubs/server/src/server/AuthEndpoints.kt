// Part of the backend stand-in (BackendServer.kt): sign-up and login by phone with an SMS code, the
// user's profile (with its photo), a teacher's bio and the teacher application. Each user's account
// (phone, verification, details) is seeded from auth.json beside seed.json.
package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import java.net.URLDecoder
import java.util.UUID
import java.util.WeakHashMap
import kotlin.random.Random

object AuthEndpoints {

    /** One server's sign-in state. */
    class Auth(val state: State) {
        /** Per user id: phone, verification and the details the app's UserRes reads. */
        val accounts = mutableMapOf<Int, JsonObject>()
        /** The last code sent to each phone number ("+972501234567"), as the SMS carries it. */
        val codes = mutableMapOf<String, String>()
        val teacherApplications = mutableListOf<JsonObject>()
        /** Uploaded photos by file name, served at /uploads/<name>. */
        val uploads = mutableMapOf<String, ByteArray>()

        fun phoneOf(a: JsonObject) = a.str("countryCode") + a.str("mobile")

        fun userByPhone(phone: String): State.User? =
            accounts.entries.firstOrNull { phoneOf(it.value) == phone }?.let { e -> state.users.firstOrNull { it.id == e.key } }

        fun account(user: State.User): JsonObject = accounts.getOrPut(user.id) { JsonObject() }

        fun newUser(firstname: String, lastname: String, countryCode: String, mobile: String, verified: Int): State.User {
            val user = State.User((state.users.maxOfOrNull { it.id } ?: 0) + 1, firstname, lastname, "", "",
                "student", "token-" + UUID.randomUUID())
            state.users += user
            accounts[user.id] = JsonObject().apply {
                addProperty("countryCode", countryCode)
                addProperty("mobile", mobile)
                addProperty("verified", verified)
            }
            return user
        }

        /** The user as the app's UserRes reads it. */
        fun userRes(user: State.User, baseUrl: String): Map<String, Any?> {
            val a = account(user)
            val image = a.str("profileImage")
            return mapOf(
                "current_month_remain_sessions" to a.int("remainSessions"),
                "is_active_subscription" to (a["activeSubscription"]?.asBoolean ?: false),
                "has_auto_schedule" to false,
                "is_paused_subscription" to false,
                "is_canceled_subscription" to false,
                "next_appointment" to null,
                "plan_type" to a["planType"]?.asString,
                "next_month_remain_sessions" to a.int("nextMonthSessions"),
                "previous_total_score" to 0,
                "last_summary_appointment_id" to 0,
                "renewal_date" to null,
                "total_score" to null,
                "total_sessions" to a.int("totalSessions"),
                "token" to user.token,
                "user" to mapOf(
                    "email" to user.email.ifEmpty { null },
                    "is_phone_verified" to a.int("verified"),
                    "firstname" to user.firstname,
                    "id" to user.id,
                    "lastname" to user.lastname,
                    "profile_image" to if (image.isEmpty()) null else baseUrl + "uploads/" + image,
                    "role" to listOf(mapOf("name" to user.role)),
                    "studentOptions" to mapOf(
                        "count_company_sessions" to 0, "count_gift_sessions" to 0,
                        "count_recurring_gift_sessions" to 0, "count_trial_sessions" to 0,
                        "introduction" to a["introduction"]?.asString,
                        "invited_gift_session_event" to 0, "completed_trial_session_event" to 0
                    ),
                    "teacherOptions" to mapOf(
                        "bio" to a["bio"]?.asString,
                        "attainment" to a.str("attainment"),
                        "introduction_video" to a.str("introductionVideo")
                    ),
                    "userDetails" to mapOf(
                        "age_group" to a.str("ageGroup"), "birth_date" to a.str("birthDate"),
                        "country_code" to a.str("countryCode"), "gender" to a.str("gender"),
                        "language" to a.str("language"), "mobile" to a.str("mobile"),
                        "time_zone" to a.str("timeZone"), "alt_email" to a["altEmail"]?.asString,
                        "referral_link" to null
                    )
                )
            )
        }
    }

    private val byServer = WeakHashMap<BackendServer, Auth>()

    /** The sign-in state of a running server (tests read the codes sent). */
    fun of(server: BackendServer): Auth = byServer.getValue(server)

    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    private fun JsonObject.str(key: String) = this[key]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    private fun JsonObject.int(key: String) = this[key]?.takeIf { !it.isJsonNull }?.asInt ?: 0

    fun register(server: BackendServer) {
        val auth = Auth(server.state)
        byServer[server] = auth
        val seed = JsonParser.parseString(AuthEndpoints::class.java.getResource("/server/auth.json")!!.readText()).asJsonObject
        for (a in seed.getAsJsonArray("accounts")) {
            auth.accounts[a.asJsonObject["userId"].asInt] = a.asJsonObject.deepCopy()
        }

        fun checkCode(phone: String, code: String): Boolean {
            val sent = auth.codes[phone]
            if (sent == null || sent != code) return false
            auth.codes.remove(phone)
            return true
        }

        server.route("POST", "/api/signup") { request ->
            val b = request.body
            val countryCode = b.str("countryCode")
            val mobile = b.str("mobile")
            when {
                b.str("firstName").isEmpty() -> message(422, "The first name field is required.")
                !Regex("^\\+\\d{1,4}$").matches(countryCode) || !Regex("^\\d{6,14}$").matches(mobile) ->
                    message(422, "The phone number is invalid.")
                auth.userByPhone(countryCode + mobile) != null -> message(422, "The phone number has already been taken.")
                else -> {
                    val user = auth.newUser(b.str("firstName"), b.str("lastName"), countryCode, mobile, 0)
                    auth.account(user).addProperty("timeZone", b.str("timezone"))
                    auth.account(user).addProperty("language", b.str("language"))
                    json(201, auth.userRes(user, server.url))
                }
            }
        }

        server.route("POST", "/api/otp/send") { request ->
            val phone = request.body.str("phoneNumber")
            if (!Regex("^\\+\\d{7,18}$").matches(phone)) return@route message(422, "The phone number is invalid.")
            val code = "%06d".format(Random.nextInt(1_000_000))
            auth.codes[phone] = code
            println("SMS to $phone: your code is $code")
            message(200, "A code has been sent to $phone.")
        }

        // the sign-up's check of the code: the account's phone becomes verified
        server.route("POST", "/api/otp/verify") { request ->
            val phone = request.body.str("phoneNumber")
            val user = auth.userByPhone(phone) ?: return@route message(404, "No account has this phone number.")
            if (!checkCode(phone, request.body.str("code"))) return@route message(422, "The code is invalid.")
            auth.account(user).addProperty("verified", 1)
            json(200, auth.userRes(user, server.url))
        }

        // login by code: a phone number the server does not know becomes a new student
        server.route("POST", "/api/login/otp") { request ->
            val phone = request.body.str("mobile")
            if (!checkCode(phone, request.body.str("code"))) return@route message(422, "The code is invalid.")
            val user = auth.userByPhone(phone) ?: run {
                val number = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().parse(phone, null)
                auth.newUser("", "", "+${number.countryCode}", "${number.nationalNumber}", 1)
            }
            auth.account(user).addProperty("verified", 1)
            json(200, auth.userRes(user, server.url))
        }

        // a new number for the signed-in account, unverified until its code comes back
        server.route("POST", "/api/verify-phone") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val form = form(request.raw.toString(Charsets.UTF_8))
            val phone = form["countryCode"].orEmpty() + form["mobile"].orEmpty()
            val owner = auth.userByPhone(phone)
            when {
                !Regex("^\\+\\d{7,18}$").matches(phone) -> message(422, "The phone number is invalid.")
                owner != null && owner.id != user.id -> message(422, "The phone number has already been taken.")
                else -> {
                    auth.account(user).addProperty("countryCode", form["countryCode"])
                    auth.account(user).addProperty("mobile", form["mobile"])
                    auth.account(user).addProperty("verified", 0)
                    json(200, auth.userRes(user, server.url))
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
                email != null && auth.state.users.any { it.id != user.id && it.email.equals(email, true) } ->
                    return@route message(422, "The email has already been taken.")
            }
            user.firstname = text("firstName")!!
            user.lastname = text("lastName").orEmpty()
            if (email != null && user.email.isEmpty()) user.email = email
            val a = auth.account(user)
            for ((part, key) in listOf("timezone" to "timeZone", "language" to "language", "introduction" to "introduction",
                "altEmail" to "altEmail", "ageGroup" to "ageGroup", "introductionVideo" to "introductionVideo",
                "bio" to "bio", "attainment" to "attainment")) {
                text(part)?.let { a.addProperty(key, it) }
            }
            // the introduction the membership screen reads (MembershipEndpoints keeps it)
            text("introduction")?.let { MembershipEndpoints.of(server).profiles.getOrPut(user.id) { mutableMapOf() }["introduction"] = it }
            parts["profileImage"]?.let { (fileName, bytes) ->
                val name = "${user.id}-${UUID.randomUUID()}." + (fileName ?: "img").substringAfterLast('.', "jpg")
                auth.uploads[name] = bytes
                a.addProperty("profileImage", name)
            }
            json(200, auth.userRes(user, server.url))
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
            val a = auth.account(user)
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

    private fun form(body: String): Map<String, String> =
        body.split('&').filter { it.contains('=') }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    /** A multipart/form-data body: per part name, its file name (if any) and its bytes. */
    private fun multipart(raw: ByteArray, contentType: String): Map<String, Pair<String?, ByteArray>> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyMap()
        val text = String(raw, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            if (head.isEmpty()) return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val body = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            name to (file to body.toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }
}
