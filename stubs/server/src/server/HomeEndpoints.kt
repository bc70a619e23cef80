// Part of the backend stand-in (BackendServer.kt): the student's and the teacher's home (user info,
// teachers by filter and page, the level report, the user's event flags, referral link and settings,
// the teacher's dashboard and reviews, the free times across teachers by date and booking one, as a
// trial or from the plan), seeded from home.json.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import java.time.LocalDate
import java.util.Locale

object HomeEndpoints {

    private const val TEACHERS_PAGE = 4
    private const val REVIEWS_PAGE = 2

    fun register(server: BackendServer) {
        val state = server.state
        val seed = JsonParser.parseString(
            HomeEndpoints::class.java.getResource("/server/home.json")!!.readText()
        ).asJsonObject
        val accounts = seed.getAsJsonObject("accounts")
        val teachers = seed.getAsJsonArray("teachers").map { it.asJsonObject }
        val appointments = seed.getAsJsonArray("appointments").map { it.asJsonObject }.toMutableList()
        val reviews = seed.getAsJsonArray("reviews").map { it.asJsonObject }

        fun account(user: State.User): JsonObject = accounts.getAsJsonObject(user.id.toString())
            ?: accounts.getAsJsonObject("1").deepCopy().also { accounts.add(user.id.toString(), it) }

        fun teacherOf(id: Int) = teachers.first { it["id"].asInt == id }

        server.route("GET", "/api/user") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val res = account(user).deepCopy()
            res.addProperty("token", user.token)
            val u = res.getAsJsonObject("user")
            u.addProperty("id", user.id)
            u.addProperty("firstname", user.firstname)
            u.addProperty("lastname", user.lastname)
            u.addProperty("email", user.email.ifEmpty { null })
            val next = appointments
                .filter { it["studentId"].asInt == user.id && it["status"].asString == "pending" }
                .filter { !LocalDate.parse(it["date"].asString).isBefore(LocalDate.now()) }
                .minByOrNull { it["date"].asString + it["from"].asString }
            res.add("next_appointment", next?.let {
                val teacher = teacherOf(it["teacherId"].asInt)
                JsonObject().apply {
                    add("teacher", JsonObject().apply {
                        addProperty("id", teacher["id"].asInt)
                        addProperty("firstname", teacher["firstname"].asString)
                        addProperty("lastname", teacher["lastname"].asString)
                        add("profile_image", teacher["profileImage"])
                    })
                    for (key in listOf("id", "date", "from", "to", "appointment_details")) add(key, it[key])
                }
            } ?: JsonNull.INSTANCE)
            json(200, res)
        }

        // Filters: time_availability, day_availability[] (repeated), gender, english_type; pages of 4.
        server.route("GET", "/api/teachers") { request ->
            val q = request.query
            val days = q["day_availability[]"]?.split(',').orEmpty()
            val matching = teachers.filter { t ->
                (q["time_availability"]?.let { t.list("times").contains(it) } ?: true) &&
                    (days.isEmpty() || days.any { t.list("days").contains(it) }) &&
                    (q["gender"]?.let { t["gender"].asString == it } ?: true) &&
                    (q["english_type"]?.let { t.list("englishType").contains(it) } ?: true)
            }
            val page = q["page"]?.toIntOrNull() ?: 1
            val data = JsonArray()
            matching.drop((page - 1) * TEACHERS_PAGE).take(TEACHERS_PAGE).forEach { t ->
                data.add(JsonObject().apply {
                    for (key in listOf("id", "firstname", "profileImage", "avgRating", "introductionVideo", "allowsTrial")) {
                        add(key, t[key])
                    }
                })
            }
            json(200, mapOf("data" to data, "current_page" to page, "total" to matching.size))
        }

        server.route("GET", "/api/appointments/(\\d+)/report") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val appointment = appointments.firstOrNull {
                it["id"].asInt == request.params[0].toInt() && it["studentId"].asInt == user.id
            } ?: return@route message(404, "No such session.")
            val teacher = teacherOf(appointment["teacherId"].asInt)
            val res = appointment.deepCopy()
            res.add("teacher", JsonObject().apply {
                addProperty("id", teacher["id"].asInt)
                addProperty("firstname", teacher["firstname"].asString)
                addProperty("lastname", teacher["lastname"].asString)
            })
            json(200, mapOf("message" to "Session report", "appointment" to res))
        }

        // The user's event flags (PUT) and the invite link the app made (POST).
        server.route("PUT", "/api/user/options") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val options = account(user).getAsJsonObject("user").getAsJsonObject("studentOptions")
            request.body["completedTrialSessionEvent"]?.let { options.addProperty("completed_trial_session_event", it.asInt) }
            message(200, "Saved.")
        }

        server.route("POST", "/api/user/options") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val link = request.body["referralLink"]?.asString.orEmpty()
            if (link.isEmpty()) return@route message(422, "The referral link is required.")
            account(user).getAsJsonObject("user").getAsJsonObject("userDetails").addProperty("referral_link", link)
            message(200, "Saved.")
        }

        server.route("PUT", "/api/user/settings") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val details = account(user).getAsJsonObject("user").getAsJsonObject("userDetails")
            request.body["countryCode"]?.let { details.addProperty("country_code", it.asString) }
            request.body["timeZone"]?.let { details.addProperty("time_zone", it.asString) }
            message(200, "Saved.")
        }

        // The times of a day across teachers (in the time zone the path names), booked or free.
        server.route("GET", "/api/slots/date/(\\d{4}-\\d{2}-\\d{2})/timezone/(.+)") { request ->
            val date = LocalDate.parse(request.params[0])
            val data = JsonArray()
            for (t in teachers) {
                val hours = hoursOf(t, date)
                if (hours.isEmpty()) continue
                val id = t["id"].asInt
                data.add(JsonObject().apply {
                    addProperty("teacherId", id)
                    addProperty("firstname", t["firstname"].asString)
                    addProperty("lastname", t["lastname"].asString)
                    addProperty("averageRating", t["avgRating"].asString)
                    addProperty("totalRating", reviews.count { it["teacherId"].asInt == id }.toString())
                    addProperty("lastSevenDaysTotalRatings", "0")
                    addProperty("englishType", t.list("englishType").joinToString(","))
                    add("thumbnail", t["profileImage"])
                    add("youtubeLink", t["introductionVideo"])
                    addProperty("allowsTrial", t["allowsTrial"].asBoolean)
                    add("slotsData", JsonArray().apply {
                        hours.forEach { h ->
                            val from = String.format(Locale.ENGLISH, "%02d:00:00", h)
                            add(JsonObject().apply {
                                addProperty("startDateTime", "$date $from")
                                addProperty("isBooked", appointments.any {
                                    it["teacherId"].asInt == id && it["date"].asString == date.toString() &&
                                        it["from"].asString == from && it["status"].asString == "pending"
                                })
                            })
                        }
                    })
                })
            }
            json(200, mapOf("message" to "Slots", "teachers_data" to data))
        }

        // A booking: a trial while the user has one (with a teacher who gives trials), else a
        // session of the active plan while any is left this month.
        server.route("POST", "/api/book") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val date = runCatching { LocalDate.parse(request.body["date"].asString) }.getOrNull()
                ?: return@route message(422, "The date is invalid.")
            val start = request.body["startTime"]?.asString.orEmpty()
            val teacher = teachers.firstOrNull { it["id"].asInt == request.body["teacherId"]?.asInt }
                ?: return@route message(422, "No such teacher.")
            val hour = start.substringBefore(':').toIntOrNull()
            if (hour == null || start != String.format(Locale.ENGLISH, "%02d:00", hour) || hour !in hoursOf(teacher, date)) {
                return@route message(422, "The teacher is not free at that time.")
            }
            val from = "$start:00"
            if (appointments.any {
                    it["teacherId"] == teacher["id"] && it["date"].asString == date.toString() &&
                        it["from"].asString == from && it["status"].asString == "pending"
                }) return@route message(422, "This time is already booked.")
            val account = account(user)
            val options = account.getAsJsonObject("user").getAsJsonObject("studentOptions")
            val trial = options["count_trial_sessions"].asInt > 0
            when {
                trial && !teacher["allowsTrial"].asBoolean -> return@route message(422, "This teacher gives no trial sessions.")
                trial -> options.addProperty("count_trial_sessions", options["count_trial_sessions"].asInt - 1)
                account["is_active_subscription"].asBoolean && account["current_month_remain_sessions"].asInt > 0 ->
                    account.addProperty("current_month_remain_sessions", account["current_month_remain_sessions"].asInt - 1)
                else -> return@route message(422, "You have no sessions left.")
            }
            val id = (appointments.maxOfOrNull { it["id"].asInt } ?: 500) + 1
            appointments += JsonObject().apply {
                addProperty("id", id)
                add("teacherId", teacher["id"])
                addProperty("studentId", user.id)
                addProperty("date", date.toString())
                addProperty("from", from)
                addProperty("to", String.format(Locale.ENGLISH, "%02d:25:00", hour))
                addProperty("status", "pending")
                add("appointment_details", JsonObject().apply {
                    addProperty("is_gift_recurring_session", 0)
                    addProperty("is_gift_session", 0)
                    addProperty("is_summary_session", 0)
                    addProperty("is_trial_session", if (trial) 1 else 0)
                })
            }
            json(200, mapOf("appointmentId" to id, "message" to "Your session is booked."))
        }

        // TEMPORARY (home helper): the booking helper serves this; deleted as theirs lands on main.
        server.route("GET", "/api/appointments/upcoming") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            json(200, mapOf("appointments" to appointments
                .filter { it["studentId"].asInt == user.id && it["status"].asString == "pending" }
                .map { it["date"].asString + " " + it["from"].asString }))
        }

        server.route("GET", "/api/teachers/(\\d+)/dashboard") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val id = request.params[0].toInt()
            if (user.id != id || user.role != "teacher") return@route message(403, "Forbidden.")
            val own = appointments.filter { it["teacherId"].asInt == id }
            val ratings = reviews.filter { it["teacherId"].asInt == id }.map { it["rating"].asDouble }
            json(200, mapOf(
                "message" to "Dashboard",
                "teacherReviewsData" to mapOf(
                    "upcomingSessionsCount" to own.count { it["status"].asString == "pending" },
                    "pastSessionsCount" to own.count { it["status"].asString == "completed" },
                    "averageRating" to String.format(Locale.ENGLISH, "%.1f", if (ratings.isEmpty()) 0.0 else ratings.average()),
                    "reviewsCount" to ratings.size
                )
            ))
        }

        server.route("GET", "/api/teachers/(\\d+)/reviews") { request ->
            val id = request.params[0].toInt()
            val page = request.query["page"]?.toIntOrNull() ?: 1
            val all = reviews.filter { it["teacherId"].asInt == id }
            val student = state.users.first { it.role == "student" }
            val data = JsonArray()
            all.drop((page - 1) * REVIEWS_PAGE).take(REVIEWS_PAGE).forEach { r ->
                data.add(r.deepCopy().apply {
                    remove("teacherId")
                    add("student", JsonObject().apply {
                        addProperty("id", student.id)
                        addProperty("firstname", student.firstname)
                        addProperty("lastname", student.lastname)
                    })
                })
            }
            json(200, mapOf("current_page" to page, "data" to data, "per_page" to REVIEWS_PAGE, "total" to all.size))
        }
    }

    /** The hours a teacher gives in each part of the day, on the days they teach. */
    private val HOURS = mapOf("morning" to listOf(8, 9, 10), "afternoon" to listOf(13, 15), "evening" to listOf(18, 20))

    private fun hoursOf(teacher: JsonObject, date: LocalDate): List<Int> =
        if (!teacher.list("days").contains(date.dayOfWeek.name.lowercase())) emptyList()
        else teacher.list("times").flatMap { HOURS[it].orEmpty() }.sorted()

    private fun JsonObject.list(key: String): List<String> = getAsJsonArray(key).map(JsonElement::getAsString)
}
