// Part of the backend stand-in (BackendServer.kt): teachers, their search, profiles and reviews.
// The teachers, reviews and appointments are seeded from teachers.json; BookingEndpoints shares them.
package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.WeakHashMap

object TeachersEndpoints {

    class Teacher(val id: Int, val firstname: String, val lastname: String, val gender: String,
                  val englishType: String, val allowsTrial: Boolean, val age: Int, val forChildren: Boolean,
                  val bio: String, val video: String, val image: String, val hours: List<String>)

    class Review(val id: Int, val teacherId: Int, val rating: Int, val comment: String,
                 val createdAt: LocalDateTime, val student: String)

    /** Times are UTC. */
    class Appointment(val id: Int, val teacherId: Int, val studentId: Int, var start: LocalDateTime,
                      var status: String, var rating: Int = 0)

    class Data(seed: JsonObject) {
        val teachers = seed.getAsJsonArray("teachers").map {
            val t = it.asJsonObject
            Teacher(t["id"].asInt, t["firstname"].asString, t["lastname"].asString, t["gender"].asString,
                t["englishType"].asString, t["allowsTrial"].asBoolean, t["age"].asInt,
                t["isTeacherForChildren"].asBoolean, t["bio"].asString, t["introductionVideo"].asString,
                t["profileImage"].asString, t.getAsJsonArray("hours").map { h -> h.asString })
        }
        val reviews = seed.getAsJsonArray("reviews").map {
            val r = it.asJsonObject
            Review(r["id"].asInt, r["teacherId"].asInt, r["rating"].asInt, r["comment"].asString,
                LocalDateTime.now().minusDays(r["daysAgo"].asLong), r["student"].asString)
        }.toMutableList()
        val appointments = seed.getAsJsonArray("appointments").map {
            val a = it.asJsonObject
            Appointment(a["id"].asInt, a["teacherId"].asInt, a["studentId"].asInt,
                LocalDate.now(java.time.ZoneOffset.UTC).plusDays(a["daysFromToday"].asLong).atTime(java.time.LocalTime.parse(a["time"].asString)),
                a["status"].asString)
        }.toMutableList()
        val reviewsPerPage = seed["reviewsPerPage"].asInt
        val teachersPerPage = seed["teachersPerPage"].asInt

        fun teacher(id: Int) = teachers.firstOrNull { it.id == id }

        fun ratingOf(id: Int): String {
            val ratings = reviews.filter { it.teacherId == id }.map { it.rating }
            return if (ratings.isEmpty()) "0.0" else String.format(java.util.Locale.ENGLISH, "%.1f", ratings.average())
        }

        fun lastWeekRatings(id: Int) =
            reviews.count { it.teacherId == id && it.createdAt.isAfter(LocalDateTime.now().minusDays(7)) }
    }

    private val states = WeakHashMap<BackendServer, Data>()

    /** The teachers' state of this server. */
    fun data(server: BackendServer): Data = synchronized(states) {
        states.getOrPut(server) {
            val text = TeachersEndpoints::class.java.getResource("/server/teachers.json")!!.readText()
            Data(JsonParser.parseString(text).asJsonObject)
        }
    }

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
                    (q["english_type"].isNullOrEmpty() || q["english_type"] == t.englishType) &&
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
