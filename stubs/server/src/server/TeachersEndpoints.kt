// Part of the backend stand-in (BackendServer.kt): teachers, their search, profiles and reviews.
// The teachers, reviews and appointments are seeded from teachers.json; BookingEndpoints and
// HomeEndpoints share them, with the free times and the rules of a booking.
package server

import com.google.gson.JsonObject
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object TeachersEndpoints {

    class Teacher(val id: Int, val firstname: String, val lastname: String, val gender: String,
                  val englishType: String, val allowsTrial: Boolean, val age: Int, val forChildren: Boolean,
                  val bio: String, val video: String, val image: String, val hours: List<String>,
                  val daysOff: List<String>) {
        /** What the teacher teaches, in the app's english_type names: the seed's, and children. */
        val types = if (forChildren) "$englishType,children" else englishType

        /** The teacher's times on [day] (UTC). */
        fun times(day: LocalDate): List<LocalDateTime> =
            if (day.dayOfWeek.name.lowercase(Locale.ROOT) in daysOff) emptyList() else hours.map { day.atTime(LocalTime.parse(it)) }
    }

    class Review(val id: Int, val teacherId: Int, val rating: Int, val comment: String,
                 val createdAt: LocalDateTime, val student: String)

    /** Times are UTC. */
    class Appointment(val id: Int, val teacherId: Int, val studentId: Int, var start: LocalDateTime,
                      var status: String, var rating: Int = 0, val trial: Boolean = false)

    class Data(seed: JsonObject) {
        val teachers = seed.getAsJsonArray("teachers").map {
            val t = it.asJsonObject
            Teacher(t["id"].asInt, t["firstname"].asString, t["lastname"].asString, t["gender"].asString,
                t["englishType"].asString, t["allowsTrial"].asBoolean, t["age"].asInt,
                t["isTeacherForChildren"].asBoolean, t["bio"].asString, t["introductionVideo"].asString,
                t["profileImage"].asString, t.getAsJsonArray("hours").map { h -> h.asString },
                t["daysOff"]?.asJsonArray?.map { d -> d.asString }.orEmpty())
        }
        val reviews = seed.getAsJsonArray("reviews").map {
            val r = it.asJsonObject
            Review(r["id"].asInt, r["teacherId"].asInt, r["rating"].asInt, r["comment"].asString,
                LocalDateTime.now().minusDays(r["daysAgo"].asLong), r["student"].asString)
        }.toMutableList()
        val appointments = seed.getAsJsonArray("appointments").map {
            val a = it.asJsonObject
            Appointment(a["id"].asInt, a["teacherId"].asInt, a["studentId"].asInt,
                LocalDate.now(ZoneOffset.UTC).plusDays(a["daysFromToday"].asLong).atTime(LocalTime.parse(a["time"].asString)),
                a["status"].asString)
        }.let { CopyOnWriteArrayList(it) } // tests read it while the server books
        val reviewsPerPage = seed["reviewsPerPage"].asInt
        val teachersPerPage = seed["teachersPerPage"].asInt

        fun teacher(id: Int) = teachers.firstOrNull { it.id == id }

        fun ratingOf(id: Int): String {
            val ratings = reviews.filter { it.teacherId == id }.map { it.rating }
            return if (ratings.isEmpty()) "0.0" else String.format(java.util.Locale.ENGLISH, "%.1f", ratings.average())
        }

        fun lastWeekRatings(id: Int) =
            reviews.count { it.teacherId == id && it.createdAt.isAfter(LocalDateTime.now().minusDays(7)) }

        fun now(): LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)

        fun taken(teacherId: Int, start: LocalDateTime) =
            appointments.any { it.teacherId == teacherId && it.start == start && it.status == "pending" }

        /** Why [studentId] may not have [teacherId] at [start], or null. */
        fun refusal(teacherId: Int, studentId: Int, start: LocalDateTime): String? = when {
            teacher(teacherId)?.times(start.toLocalDate())?.contains(start) != true -> "The teacher does not teach at this time."
            !start.isAfter(now()) -> "This time has passed."
            taken(teacherId, start) -> "This time is already booked."
            appointments.any { it.studentId == studentId && it.start == start && it.status == "pending" } ->
                "You already have a session at this time."
            else -> null
        }

        /** [t] with its times of [day] in [zone], free or booked, written in [written] (the screens read UTC or local). */
        fun slotsJson(t: Teacher, day: LocalDate, zone: ZoneId, written: ZoneId) = mapOf(
            "teacherId" to t.id, "firstname" to t.firstname, "lastname" to t.lastname,
            "allowsTrial" to t.allowsTrial, "averageRating" to ratingOf(t.id), "englishType" to t.types,
            "lastSevenDaysTotalRatings" to lastWeekRatings(t.id).toString(), "thumbnail" to t.image,
            "totalRating" to reviews.count { it.teacherId == t.id }.toString(), "youtubeLink" to t.video,
            "slotsData" to (-1L..1L).flatMap { t.times(day.plusDays(it)) }
                .filter { it.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDate() == day }
                .map { mapOf("startDateTime" to it.atOffset(ZoneOffset.UTC).atZoneSameInstant(written).format(SERVER_TIME),
                    "isBooked" to taken(t.id, it)) }
        )
    }

    /** The teachers' state of this server. */
    fun data(server: BackendServer): Data = server.state.part(this) { Data(State.load("teachers.json")) }

    val SERVER_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private fun listItem(data: Data, t: Teacher) = mapOf(
        "id" to t.id, "firstname" to t.firstname, "profileImage" to t.image, "avgRating" to data.ratingOf(t.id),
        "introductionVideo" to t.video, "allowsTrial" to t.allowsTrial, "isTeacherForChildren" to t.forChildren
    )

    private fun page(request: BackendServer.Request, size: Int, all: List<Any>): List<Any> {
        if (request.query["paginate"] == "false") return all
        val page = request.query["page"]?.toIntOrNull() ?: 1
        return all.drop((page - 1) * size).take(size)
    }

    private fun partOfDay(time: String, part: String): Boolean {
        val hour = time.substringBefore(':').toInt()
        return when (part) {
            "morning" -> hour in 6..10
            "afternoon" -> hour in 11..17
            "evening" -> hour >= 18
            else -> true
        }
    }

    fun register(server: BackendServer) {
        val data = data(server)

        server.route("GET", "/api/teachers") { request ->
            val q = request.query
            val list = data.teachers.filter { t ->
                (q["gender"].isNullOrEmpty() || q["gender"] == t.gender) &&
                    (q["english_type"].isNullOrEmpty() || q["english_type"] in t.types.split(",")) &&
                    (q["day_availability[]"].isNullOrEmpty() || q["day_availability[]"]!!.split(",").any { it !in t.daysOff }) &&
                    (q["time_availability"].isNullOrEmpty() || t.hours.any { partOfDay(it, q["time_availability"]!!) })
            }
            json(200, mapOf("data" to page(request, data.teachersPerPage, list.map { listItem(data, it) })))
        }

        server.route("GET", "/api/teachers/search") { request ->
            val name = request.query["firstname"].orEmpty()
            val list = data.teachers.filter { it.firstname.contains(name, ignoreCase = true) }
            json(200, mapOf("data" to page(request, data.teachersPerPage, list.map { listItem(data, it) })))
        }

        server.route("GET", "/api/teachers/(\\d+)") { request ->
            val t = data.teacher(request.params[0].toInt()) ?: return@route message(404, "No such teacher.")
            json(200, mapOf(
                "profileImage" to t.image, "firstname" to t.firstname, "age" to t.age,
                "avgRating" to data.ratingOf(t.id), "countOfLastWeekRatings" to data.lastWeekRatings(t.id),
                "bio" to t.bio, "introductionVideo" to t.video
            ))
        }

        server.route("GET", "/api/teachers/(\\d+)/reviews") { request ->
            val id = request.params[0].toInt()
            data.teacher(id) ?: return@route message(404, "No such teacher.")
            val all = data.reviews.filter { it.teacherId == id }.sortedByDescending { it.createdAt }
            val size = data.reviewsPerPage
            val page = request.query["page"]?.toIntOrNull() ?: 1
            val items = all.drop((page - 1) * size).take(size).map {
                mapOf(
                    "appointment_id" to 0, "comment" to it.comment, "id" to it.id, "rating" to it.rating.toString(),
                    "created_at" to it.createdAt.format(SERVER_TIME),
                    "student" to mapOf("id" to 0, "firstname" to it.student, "lastname" to "",
                        "profile_image" to "", "profile_image_url" to "")
                )
            }
            val last = maxOf(1, (all.size + size - 1) / size)
            val path = request.path
            json(200, mapOf(
                "current_page" to page, "data" to items, "first_page_url" to "$path?page=1",
                "from" to (page - 1) * size + 1, "last_page" to last, "last_page_url" to "$path?page=$last",
                "links" to emptyList<Any>(), "next_page_url" to if (page < last) "$path?page=${page + 1}" else "",
                "path" to path, "per_page" to size, "prev_page_url" to if (page > 1) "$path?page=${page - 1}" else "",
                "to" to (page - 1) * size + items.size, "total" to all.size
            ))
        }
    }
}
