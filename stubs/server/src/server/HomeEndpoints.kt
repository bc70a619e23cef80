// Part of the backend stand-in (BackendServer.kt): the student's and the teacher's home (user info
// with its cards, the user's event flags, invite link and settings, the teacher's
// dashboard) and booking by date (the free times across teachers, a booking that spends the trial or
// a session of the plan). The accounts are seeded from home.json; teachers, reviews and appointments
// are the teachers' state of TeachersEndpoints (times UTC).
package server

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import server.TeachersEndpoints.SERVER_TIME
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Locale

object HomeEndpoints {

    fun register(server: BackendServer) {
        val data = TeachersEndpoints.data(server)
        val seed = JsonParser.parseString(
            HomeEndpoints::class.java.getResource("/server/home.json")!!.readText()
        ).asJsonObject
        val accounts = seed.getAsJsonObject("accounts")
        val trials = mutableSetOf<Int>()

        fun account(user: State.User): JsonObject = accounts.getAsJsonObject(user.id.toString())
            ?: accounts.getAsJsonObject("1").deepCopy().also { accounts.add(user.id.toString(), it) }

        fun now() = LocalDateTime.now(ZoneOffset.UTC)

        fun taken(teacherId: Int, start: LocalDateTime) =
            data.appointments.any { it.teacherId == teacherId && it.start == start && it.status == "pending" }

        server.route("GET", "/api/user") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val res = account(user).deepCopy()
            res.addProperty("token", user.token)
            val u = res.getAsJsonObject("user")
            u.addProperty("id", user.id)
            u.addProperty("firstname", user.firstname)
            u.addProperty("lastname", user.lastname)
            u.addProperty("email", user.email.ifEmpty { null })
            val next = data.appointments
                .filter { it.studentId == user.id && it.status == "pending" && it.start.isAfter(now()) }
                .minByOrNull { it.start }
            res.add("next_appointment", next?.let { a ->
                val t = data.teacher(a.teacherId)
                BackendServer.gson.toJsonTree(mapOf(
                    "id" to a.id, "date" to a.start.toLocalDate().toString(),
                    "from" to a.start.format(SERVER_TIME).substring(11),
                    "to" to a.start.plusMinutes(25).format(SERVER_TIME).substring(11),
                    "teacher" to mapOf("id" to a.teacherId, "firstname" to t?.firstname, "lastname" to t?.lastname,
                        "profile_image" to t?.image),
                    "appointment_details" to mapOf("is_gift_recurring_session" to 0, "is_gift_session" to 0,
                        "is_summary_session" to 0, "is_trial_session" to if (a.id in trials) 1 else 0)
                ))
            } ?: JsonNull.INSTANCE)
            json(200, res)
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

        // The times of a day across teachers, booked or free.
        server.route("GET", "/api/slots/date/(\\d{4}-\\d{2}-\\d{2})/timezone/(.+)") { request ->
            val day = LocalDate.parse(request.params[0])
            json(200, mapOf("message" to "Slots", "teachers_data" to data.teachers.map { t ->
                mapOf(
                    "teacherId" to t.id, "firstname" to t.firstname, "lastname" to t.lastname,
                    "allowsTrial" to t.allowsTrial, "averageRating" to data.ratingOf(t.id),
                    "englishType" to if (t.forChildren) t.englishType + ",children" else t.englishType,
                    "lastSevenDaysTotalRatings" to data.lastWeekRatings(t.id).toString(), "thumbnail" to t.image,
                    "totalRating" to data.reviews.count { it.teacherId == t.id }.toString(), "youtubeLink" to t.video,
                    "slotsData" to t.hours.map { day.atTime(LocalTime.parse(it)) }
                        .map { mapOf("startDateTime" to it.format(SERVER_TIME), "isBooked" to taken(t.id, it)) }
                )
            }))
        }

        // A booking: a trial while the user has one (with a teacher who gives trials), else a
        // session of the active plan while any is left this month.
        server.route("POST", "/api/book") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val start = try {
                LocalDate.parse(request.body["date"].asString).atTime(LocalTime.parse(request.body["startTime"].asString))
            } catch (e: Exception) {
                return@route message(422, "The date or time is not valid.")
            }
            val t = data.teacher(request.body["teacherId"]?.asInt ?: 0) ?: return@route message(422, "No such teacher.")
            when {
                !t.hours.contains(start.toLocalTime().toString()) -> return@route message(422, "The teacher is not free at that time.")
                !start.isAfter(now()) -> return@route message(422, "This time has passed.")
                taken(t.id, start) -> return@route message(422, "This time is already booked.")
            }
            val account = account(user)
            val options = account.getAsJsonObject("user").getAsJsonObject("studentOptions")
            val trial = options["count_trial_sessions"].asInt > 0
            when {
                trial && !t.allowsTrial -> return@route message(422, "This teacher gives no trial sessions.")
                trial -> options.addProperty("count_trial_sessions", options["count_trial_sessions"].asInt - 1)
                account["is_active_subscription"].asBoolean && account["current_month_remain_sessions"].asInt > 0 ->
                    account.addProperty("current_month_remain_sessions", account["current_month_remain_sessions"].asInt - 1)
                else -> return@route message(422, "You have no sessions left.")
            }
            val id = (data.appointments.maxOfOrNull { it.id } ?: 500) + 1
            data.appointments += TeachersEndpoints.Appointment(id, t.id, user.id, start, "pending")
            if (trial) trials += id
            json(200, mapOf("appointmentId" to id, "message" to "Your session is booked."))
        }

        server.route("GET", "/api/teachers/(\\d+)/dashboard") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val id = request.params[0].toInt()
            if (user.id != id || user.role != "teacher") return@route message(403, "Forbidden.")
            val own = data.appointments.filter { it.teacherId == id }
            json(200, mapOf(
                "message" to "Dashboard",
                "teacherReviewsData" to mapOf(
                    "upcomingSessionsCount" to own.count { it.status == "pending" && it.start.isAfter(now()) },
                    "pastSessionsCount" to own.count { it.status == "completed" },
                    "averageRating" to data.ratingOf(id),
                    "reviewsCount" to data.reviews.count { it.teacherId == id }
                )
            ))
        }
    }
}
