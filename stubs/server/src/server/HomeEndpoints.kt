// Part of the backend stand-in (BackendServer.kt): the student's and the teacher's home (the user
// as the app's UserRes reads it, from the user's account, membership and sessions; the event flags,
// invite link and settings; the teacher's dashboard) and booking by date (the free times across
// teachers in the app's time zone; the booking itself is BookingEndpoints'). Teachers, reviews and
// appointments are the teachers' state of TeachersEndpoints (times UTC).
package server

import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import server.TeachersEndpoints.SERVER_TIME
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

object HomeEndpoints {

    /** The user as the app's UserRes reads it: the account, the membership and the next session. */
    fun userRes(server: BackendServer, user: State.User): Map<String, Any?> {
        val a = server.state.account(user.id)
        val store = MembershipEndpoints.of(server)
        val sub = store.subscriptions[user.id]
        val plan = store.plans.firstOrNull { it.id == sub?.planId }
        val data = TeachersEndpoints.data(server)
        val next = data.appointments
            .filter { it.studentId == user.id && it.status == "pending" && it.start.isAfter(data.now()) }
            .minByOrNull { it.start }
        val image = a.str("profileImage")
        return mapOf(
            "current_month_remain_sessions" to (sub?.remainSessions ?: 0),
            "is_active_subscription" to (sub != null),
            "has_auto_schedule" to store.slots[user.id].orEmpty().isNotEmpty(),
            "is_paused_subscription" to (sub != null && sub.pausedMonths > 0),
            "is_canceled_subscription" to (sub?.canceledReason != null),
            "next_appointment" to next?.let { n ->
                val t = data.teacher(n.teacherId)
                mapOf(
                    "id" to n.id, "date" to n.start.toLocalDate().toString(),
                    "from" to n.start.format(SERVER_TIME).substring(11),
                    "to" to n.start.plusMinutes(25).format(SERVER_TIME).substring(11),
                    "teacher" to mapOf("id" to n.teacherId, "firstname" to t?.firstname, "lastname" to t?.lastname,
                        "profile_image" to t?.image),
                    "appointment_details" to mapOf("is_gift_recurring_session" to 0, "is_gift_session" to 0,
                        "is_summary_session" to 0, "is_trial_session" to if (n.trial) 1 else 0)
                )
            },
            "plan_type" to plan?.type,
            "next_month_remain_sessions" to (store.plans.firstOrNull { it.id == (sub?.change?.toPlanId ?: sub?.planId) }?.sessions ?: 0),
            "previous_total_score" to a.int("previousTotalScore"),
            "last_summary_appointment_id" to a.int("lastSummaryAppointmentId"),
            "renewal_date" to sub?.endDate()?.toString(),
            "total_score" to a["totalScore"]?.asInt,
            "total_sessions" to (plan?.sessions ?: 0),
            "token" to user.token,
            "user" to mapOf(
                "email" to user.email.ifEmpty { null },
                "is_phone_verified" to a.int("verified"),
                "firstname" to user.firstname,
                "id" to user.id,
                "lastname" to user.lastname,
                "profile_image" to if (image.isEmpty()) null else server.url + "uploads/" + image,
                "role" to listOf(mapOf("name" to user.role)),
                "studentOptions" to mapOf(
                    "count_company_sessions" to 0, "count_gift_sessions" to a.int("giftSessions"),
                    "count_recurring_gift_sessions" to 0, "count_trial_sessions" to a.int("trialSessions"),
                    "introduction" to a["introduction"]?.asString,
                    "invited_gift_session_event" to a.int("invitedGiftEvent"),
                    "completed_trial_session_event" to a.int("completedTrialEvent")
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
                    "referral_link" to a["referralLink"]?.asString
                )
            )
        )
    }

    fun register(server: BackendServer) {
        val data = TeachersEndpoints.data(server)

        server.route("GET", "/api/user") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            json(200, userRes(server, user))
        }

        // The user's event flags (PUT) and the invite link the app made (POST).
        server.route("PUT", "/api/user/options") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            request.body["completedTrialSessionEvent"]?.let { server.state.account(user.id).addProperty("completedTrialEvent", it.asInt) }
            message(200, "Saved.")
        }

        server.route("POST", "/api/user/options") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val link = request.body["referralLink"]?.asString.orEmpty()
            if (link.isEmpty()) return@route message(422, "The referral link is required.")
            server.state.account(user.id).addProperty("referralLink", link)
            message(200, "Saved.")
        }

        // The dial code of the device's country, as the profile's country code, and its time zone.
        server.route("PUT", "/api/user/settings") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val account = server.state.account(user.id)
            request.body["countryCode"]?.let { account.addProperty("countryCode", it.asString) }
            request.body["timeZone"]?.let { account.addProperty("timeZone", it.asString) }
            message(200, "Saved.")
        }

        // The times of a day in the zone the app gives, across teachers, booked or free.
        server.route("GET", "/api/slots/date/(\\d{4}-\\d{2}-\\d{2})/timezone/(.+)") { request ->
            val day = LocalDate.parse(request.params[0])
            val zone = try { ZoneId.of(request.params[1]) } catch (e: Exception) { ZoneOffset.UTC }
            json(200, mapOf("message" to "Slots", "teachers_data" to data.teachers.map { data.slotsJson(it, day, zone, zone) }))
        }

        // A booking by date, at a time of the user's saved time zone.
        server.route("POST", "/api/book") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val zone = try { ZoneId.of(server.state.account(user.id).str("timeZone")) } catch (e: Exception) { ZoneOffset.UTC }
            val start = try {
                LocalDate.parse(request.body["date"].asString).atTime(LocalTime.parse(request.body["startTime"].asString))
                    .atZone(zone).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()
            } catch (e: Exception) {
                return@route message(422, "The date or time is not valid.")
            }
            BookingEndpoints.book(server, user, request.body["teacherId"]?.asInt ?: 0, start)
        }

        server.route("GET", "/api/teachers/(\\d+)/dashboard") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val id = request.params[0].toInt()
            if (user.id != id || user.role != "teacher") return@route message(403, "Forbidden.")
            val own = data.appointments.filter { it.teacherId == id }
            json(200, mapOf(
                "message" to "Dashboard",
                "teacherReviewsData" to mapOf(
                    "upcomingSessionsCount" to own.count { it.status == "pending" && it.start.isAfter(data.now()) },
                    "pastSessionsCount" to own.count { it.status == "completed" },
                    "averageRating" to data.ratingOf(id),
                    "reviewsCount" to data.reviews.count { it.teacherId == id }
                )
            ))
        }
    }
}
