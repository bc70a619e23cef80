// Part of the backend stand-in (BackendServer.kt): a teacher's free times, booking (by date too, for
// HomeEndpoints) and moving a session, notices when a taken time frees up, the weekly auto-schedule,
// the user's appointments and their ratings. Shares the teachers' state of TeachersEndpoints, the
// user's account and the membership and weekly auto-schedule slots of MembershipEndpoints (which
// also answers GET /api/auto-schedule); times are UTC.
package server

import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import server.TeachersEndpoints.Appointment
import server.TeachersEndpoints.Review
import server.TeachersEndpoints.SERVER_TIME
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object BookingEndpoints {

    class Subscription(val id: Int, val studentId: Int, val teacherId: Int, val date: String, val time: String)

    private val DAYS = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")

    private fun dayOfWeek(name: String) = DayOfWeek.valueOf(name.uppercase(Locale.ROOT))

    private fun dayName(day: DayOfWeek) = day.name.lowercase(Locale.ROOT)

    /** The booking state of one server, beside its teachers' state. */
    class State {
        val subscriptions = mutableListOf<Subscription>()
    }

    fun state(server: BackendServer): State = server.state.part(this) { State() }

    /**
     * Books [teacherId] at [start] (UTC) for [user]: a trial while the user has one (with a teacher
     * who gives trials), else a session of the plan, not paused or canceled, while any is left this
     * month.
     */
    fun book(server: BackendServer, user: server.State.User, teacherId: Int, start: LocalDateTime): BackendServer.Reply {
        val data = TeachersEndpoints.data(server)
        val t = data.teacher(teacherId) ?: return message(404, "No such teacher.")
        data.refusal(t.id, user.id, start)?.let { return message(422, it) }
        val account = server.state.account(user.id)
        val sub = MembershipEndpoints.of(server).subscriptions[user.id]
        val trial = account.int("trialSessions") > 0
        when {
            trial && !t.allowsTrial -> return message(422, "This teacher gives no trial sessions.")
            trial -> account.addProperty("trialSessions", account.int("trialSessions") - 1)
            sub != null && sub.pausedMonths == 0 && sub.canceledReason == null && sub.remainSessions > 0 -> sub.remainSessions--
            else -> return message(422, "You have no sessions left.")
        }
        val id = (data.appointments.maxOfOrNull { it.id } ?: 500) + 1
        data.appointments += Appointment(id, t.id, user.id, start, "pending", trial = trial)
        return json(200, mapOf("appointmentId" to id, "message" to "Your session is booked."))
    }

    fun register(server: BackendServer) {
        val data = TeachersEndpoints.data(server)
        val subscriptions = state(server).subscriptions

        /** The weekly auto-schedule slots, by student id. */
        fun schedules() = MembershipEndpoints.of(server).slots
        var nextId = 1000

        fun appointmentJson(a: Appointment): Map<String, Any?> {
            val t = data.teacher(a.teacherId)
            val user = server.state.users.firstOrNull { it.id == a.studentId }
            return mapOf(
                "id" to a.id, "status" to a.status, "student_id" to a.studentId, "teacher_id" to a.teacherId,
                "date" to a.start.toLocalDate().toString(), "from" to a.start.toLocalTime().toString() + ":00",
                "to" to a.start.plusMinutes(25).toLocalTime().toString() + ":00", "cancelled_by" to "",
                "teacher" to mapOf("id" to a.teacherId, "firstname" to t?.firstname, "lastname" to t?.lastname,
                    "profile_image" to t?.image, "profile_image_url" to t?.image),
                "student" to mapOf("id" to a.studentId, "firstname" to user?.firstname, "lastname" to user?.lastname,
                    "profile_image" to "", "profile_image_url" to ""),
                "appointment_details" to mapOf(
                    "appointment_id" to a.id, "is_trial_session" to if (a.trial) 1 else 0, "is_summary_session" to 0,
                    "zoom_data" to mapOf("start_url" to "https://meet.example.com/s/${a.id}",
                        "join_url" to "https://meet.example.com/j/${a.id}")
                )
            )
        }

        /** The next start of each weekly slot, booked for the student where the teacher is free. */
        fun bookWeek(studentId: Int, slots: List<MembershipEndpoints.Slot>) {
            for (slot in slots) {
                val time = LocalTime.parse(slot.time)
                var start = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.nextOrSame(dayOfWeek(slot.dayOfWeek))).atTime(time)
                if (!start.isAfter(data.now())) start = start.plusWeeks(1)
                if (data.refusal(slot.teacherId, studentId, start) == null) {
                    data.appointments += Appointment((data.appointments.maxOfOrNull { it.id } ?: 500) + 1, slot.teacherId, studentId, start, "pending")
                }
            }
        }

        fun cancelWeek(studentId: Int, slots: List<MembershipEndpoints.Slot>) {
            data.appointments.filter {
                it.studentId == studentId && it.status == "pending" && slots.any { s ->
                    s.teacherId == it.teacherId && dayName(it.start.dayOfWeek) == s.dayOfWeek.lowercase(Locale.ROOT) &&
                        it.start.toLocalTime() == LocalTime.parse(s.time)
                }
            }.forEach { it.status = "cancelled" }
        }

        server.route("GET", "/api/teachers/(\\d+)/slots/date/(\\d{4}-\\d{2}-\\d{2})/timezone/(.+)") { request ->
            val t = data.teacher(request.params[0].toInt()) ?: return@route message(404, "No such teacher.")
            val day = LocalDate.parse(request.params[1])
            val zone = try { ZoneId.of(request.params[2]) } catch (e: Exception) { ZoneOffset.UTC }
            json(200, mapOf("message" to "Slots", "teacher_data" to data.slotsJson(t, day, zone, ZoneOffset.UTC)))
        }

        server.route("GET", "/api/teachers/(\\d+)/availability") { request ->
            val t = data.teacher(request.params[0].toInt()) ?: return@route message(404, "No such teacher.")
            val slots = DAYS.flatMapIndexed { d, day ->
                (if (day in t.daysOff) emptyList() else t.hours).mapIndexed { h, time ->
                    val holder = schedules().entries.firstOrNull { (_, slots) ->
                        slots.any { it.teacherId == t.id && it.dayOfWeek.lowercase(Locale.ROOT) == day && LocalTime.parse(it.time) == LocalTime.parse(time) }
                    }?.key
                    mapOf("id" to t.id * 1000 + d * 100 + h, "availability_id" to t.id * 100 + d, "teacher_id" to t.id,
                        "day_of_week" to day, "time" to "$time:00", "is_booked" to if (holder == null) 0 else 1,
                        "student_id" to holder, "disable" to (holder != null && holder != request.user?.id))
                }
            }
            json(200, mapOf("message" to "Availability", "teacher_slots" to slots))
        }

        server.route("GET", "/api/teachers/(\\d+)/subscriptions") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val teacherId = request.params[0].toInt()
            json(200, mapOf("message" to "Subscriptions", "subscribedSlots" to subscriptions
                .filter { it.studentId == user.id && it.teacherId == teacherId }
                .map { mapOf("id" to it.id, "teacher_id" to it.teacherId, "date" to it.date, "time" to it.time, "student_id" to it.studentId) }))
        }

        server.route("POST", "/api/teachers/(\\d+)/subscriptions") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val teacherId = request.params[0].toInt()
            data.teacher(teacherId) ?: return@route message(404, "No such teacher.")
            val date = request.body["date"]?.asString.orEmpty()
            val time = request.body["time"]?.asString.orEmpty().let { if (it.isEmpty()) "" else "$it:00" }
            if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) return@route message(422, "The date is not valid.")
            if (subscriptions.any { it.studentId == user.id && it.teacherId == teacherId && it.date == date && it.time == time }) {
                return@route message(422, "You will already be told.")
            }
            val s = Subscription(nextId++, user.id, teacherId, date, time)
            subscriptions += s
            json(200, mapOf("message" to "We will tell you when it frees up.", "subscriber" to
                mapOf("id" to s.id, "teacher_id" to s.teacherId, "date" to s.date, "time" to s.time, "student_id" to s.studentId)))
        }

        server.route("DELETE", "/api/teachers/(\\d+)/subscriptions/(\\d+)") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val id = request.params[1].toInt()
            if (!subscriptions.removeIf { it.id == id && it.studentId == user.id }) return@route message(404, "No such notice.")
            message(200, "You will not be told any more.")
        }

        server.route("GET", "/api/appointments/upcoming") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            json(200, mapOf("appointments" to data.appointments
                .filter { it.studentId == user.id && it.status == "pending" && it.start.isAfter(data.now()) }
                .sortedBy { it.start }.map { it.start.format(SERVER_TIME) }))
        }

        server.route("POST", "/api/appointments") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val teacherId = request.body["teacherId"]?.asInt ?: 0
            val start = try {
                LocalDate.parse(request.body["date"].asString).atTime(LocalTime.parse(request.body["startTime"].asString))
            } catch (e: Exception) {
                return@route message(422, "The date or time is not valid.")
            }
            book(server, user, teacherId, start)
        }

        server.route("PUT", "/api/appointments/(\\d+)") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val a = data.appointments.firstOrNull { it.id == request.params[0].toInt() && it.studentId == user.id }
                ?: return@route message(404, "No such session.")
            if (a.status != "pending") return@route message(422, "Only a coming session can be moved.")
            val start = try {
                LocalDate.parse(request.body["newDate"].asString).atTime(LocalTime.parse(request.body["newStartTime"].asString))
            } catch (e: Exception) {
                return@route message(422, "The date or time is not valid.")
            }
            data.refusal(a.teacherId, user.id, start)?.let { return@route message(422, it) }
            a.start = start
            json(200, mapOf("appointmentId" to a.id, "message" to "Your session is moved."))
        }

        server.route("GET", "/api/appointments") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val type = request.query["type"] ?: "all"
            val date = request.query["date"].orEmpty().take(10)
            val all = data.appointments.filter {
                it.studentId == user.id && (type == "all" || it.status == type) &&
                    (date.isEmpty() || it.start.toLocalDate().toString() == date)
            }.sortedByDescending { it.start }
            val size = 10
            val page = request.query["page"]?.toIntOrNull() ?: 1
            val items = all.drop((page - 1) * size).take(size)
            val last = maxOf(1, (all.size + size - 1) / size)
            json(200, mapOf("message" to "Appointments", "appointments" to mapOf(
                "current_page" to page, "data" to items.map { appointmentJson(it) }, "first_page_url" to "",
                "from" to (page - 1) * size + 1, "last_page" to last, "last_page_url" to "", "links" to emptyList<Any>(),
                "next_page_url" to if (page < last) "page=${page + 1}" else null, "path" to request.path,
                "per_page" to size, "prev_page_url" to null, "to" to (page - 1) * size + items.size, "total" to all.size
            )))
        }

        server.route("GET", "/api/appointments/(\\d+)") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val a = data.appointments.firstOrNull { it.id == request.params[0].toInt() && it.studentId == user.id }
                ?: return@route message(404, "No such session.")
            json(200, appointmentJson(a))
        }

        server.route("POST", "/api/appointments/(\\d+)/rating") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val a = data.appointments.firstOrNull { it.id == request.params[0].toInt() && it.studentId == user.id }
                ?: return@route message(404, "No such session.")
            val rating = request.body["rating"]?.asInt ?: 0
            when {
                a.status != "completed" -> message(422, "Only a finished session can be rated.")
                a.rating != 0 -> message(422, "This session is rated already.")
                rating !in 1..5 -> message(422, "The rating must be from 1 to 5.")
                else -> {
                    a.rating = rating
                    data.reviews += Review(nextId++, a.teacherId, rating, "", LocalDateTime.now(), user.firstname)
                    message(200, "Thank you for your rating.")
                }
            }
        }

        fun readSchedule(request: BackendServer.Request): List<MembershipEndpoints.Slot>? {
            val teacherId = request.body["teacherId"]?.asInt ?: return null
            data.teacher(teacherId) ?: return null
            val slots = request.body.getAsJsonArray("timeDetails")?.map {
                MembershipEndpoints.Slot(MembershipEndpoints.of(server).nextId++, it.asJsonObject["day"].asString,
                    it.asJsonObject["time"].asString, teacherId)
            }.orEmpty()
            return if (slots.isEmpty() || slots.any { it.dayOfWeek !in DAYS }) null else slots
        }

        server.route("POST", "/api/auto-schedule") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            if (schedules()[user.id].orEmpty().isNotEmpty()) return@route message(422, "You have an auto-schedule already.")
            val slots = readSchedule(request) ?: return@route message(422, "Choose a teacher and times.")
            schedules()[user.id] = slots.toMutableList()
            bookWeek(user.id, slots)
            message(200, "Your auto-schedule is set.")
        }

        server.route("PUT", "/api/auto-schedule") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val old = schedules()[user.id].orEmpty().toList()
            if (old.isEmpty()) return@route message(404, "You have no auto-schedule.")
            val slots = readSchedule(request) ?: return@route message(422, "Choose a teacher and times.")
            val reschedule = request.body["withReschedule"]?.asBoolean == true
            if (reschedule) cancelWeek(user.id, old)
            schedules()[user.id] = slots.toMutableList()
            if (reschedule) bookWeek(user.id, slots)
            message(200, "Your auto-schedule is changed.")
        }

        server.route("DELETE", "/api/auto-schedule") { request ->
            val user = request.user ?: return@route message(307, "Please log in again.")
            val old = schedules()[user.id].orEmpty().toList()
            if (old.isEmpty()) return@route message(404, "You have no auto-schedule.")
            cancelWeek(user.id, old)
            schedules().remove(user.id)
            message(200, "Your auto-schedule and its sessions are cancelled.")
        }

        server.route("POST", "/api/auto-schedule/confirmation") { request ->
            request.user ?: return@route message(307, "Please log in again.")
            message(200, "Confirmed.")
        }
    }
}
