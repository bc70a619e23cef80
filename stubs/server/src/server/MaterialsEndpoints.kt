// Part of the backend stand-in (BackendServer.kt): lessons, games, podcast audio and reading
// materials with their vocabulary, questions and the answers each user gave, seeded from materials.json.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date

object MaterialsEndpoints {

    /** One server's materials, and the answers its users send (one attempt a record). */
    class Materials(val seed: JsonObject) {
        class Attempt(val id: Int, val userId: Int, val materialId: Int, val answer: String, val createdAt: String)

        val attempts = mutableListOf<Attempt>()

        fun material(id: Int): JsonObject? =
            seed.getAsJsonArray("materials").map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }
    }

    fun of(server: BackendServer): Materials = server.state.part(this) { Materials(State.load("materials.json")) }

    fun register(server: BackendServer) {
        val state = of(server)
        val seed = state.seed

        fun list(key: String, field: String, value: String?): JsonArray =
            JsonArray().apply { seed.getAsJsonArray(key).filter { it.asJsonObject[field].asString == value }.forEach(::add) }

        server.route("GET", "/api/kids-materials") { request ->
            request.user ?: return@route message(401, "Unauthenticated.")
            val materials = list("kids_materials", "type", request.query["type"])
            materials.forEach {
                val lesson = it.asJsonObject
                lesson.addProperty("lesson_file", server.url + "api/lessons/" + lesson["id"].asInt + ".pdf")
            }
            json(200, mapOf("message" to "Materials", "materials" to materials))
        }

        // The lesson as a one-page PDF carrying its name; the PDF view fetches it with no token.
        server.route("GET", "/api/lessons/(\\d+)\\.pdf") { request ->
            val lesson = seed.getAsJsonArray("kids_materials").map { it.asJsonObject }
                .firstOrNull { it["id"].asInt == request.params[0].toInt() && it["type"].asString == "KIDS LESSON" }
                ?: return@route message(404, "No such lesson.")
            val pdf = pdf(lesson["name"].asString)
            BackendServer.Reply(200, "", "application/pdf", pdf)
        }

        // An episode's audio (silence of the seeded length, as WAV), for a signed-in user only.
        server.route("GET", "/api/podcasts/(.+)") { request ->
            request.user ?: return@route message(401, "Unauthenticated.")
            val episode = seed.getAsJsonArray("podcasts").map { it.asJsonObject }
                .firstOrNull { it["file"].asString == request.params[0] }
                ?: return@route message(404, "No such episode.")
            BackendServer.Reply(200, "", "audio/wav", wav(episode["seconds"].asInt))
        }

        // a game of a level is completed once the user has saved answers to a reading of that level
        server.route("GET", "/api/games") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val games = list("games", "level", request.query["level"])
            val levels = state.attempts.filter { it.userId == user.id }.mapNotNull { state.material(it.materialId)?.get("level")?.asString }
            games.forEach { it.asJsonObject.addProperty("is_completed", it.asJsonObject["level"].asString in levels) }
            json(200, mapOf("message" to "Games", "data" to games))
        }

        server.route("GET", "/api/materials") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val materials = seed.getAsJsonArray("materials").map { it.asJsonObject }
                .filter { it["type"].asString == request.query["type"] && it["level"].asString == request.query["level"] }
                .map { m ->
                    val id = m["id"].asInt
                    mapOf(
                        "id" to id, "name" to m["name"].asString, "category" to m["category"].asString,
                        "image" to m["image"].asString, "lesson_link" to m["material_link"].asString,
                        "is_submitted" to if (state.attempts.any { it.userId == user.id && it.materialId == id }) 1 else 0
                    )
                }
            json(200, mapOf("message" to "Materials", "materials" to materials))
        }

        server.route("GET", "/api/materials/detail/(\\d+)") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val material = state.material(request.params[0].toInt())
            if (material == null || material["type"].asString != request.query["type"]) {
                return@route message(404, "No such material.")
            }
            val copy = material.deepCopy()
            val favorites = favorites(seed, user.id).map { it["english"].asString }
            val words = copy.getAsJsonArray("vocabulary").map { it.asJsonObject["word"].asString }
            copy.addProperty("is_added_to_favorite_words", if (words.any { it in favorites }) 1 else 0)
            json(200, mapOf("message" to "Material", "material" to copy))
        }

        server.route("GET", "/api/favorite-words") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            json(200, mapOf("message" to "Favorite words", "favorite_words" to favorites(seed, user.id)))
        }

        // One attempt: the letters chosen, in question order, comma-separated ("B,C").
        server.route("POST", "/api/reading-comprehension") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val material = state.material(request.body["material_id"]?.asInt ?: 0)
                ?: return@route message(404, "No such material.")
            val questions = material.getAsJsonArray("reading_comprehension").map { it.asJsonObject }
            val letters = request.body["answers"]?.asString.orEmpty().split(",")
            if (letters.size != questions.size || letters.any { it !in setOf("A", "B", "C", "D") }) {
                return@route message(422, "Please answer every question.")
            }
            val attempt = Materials.Attempt(
                state.attempts.size + 1, user.id, material["id"].asInt, letters.joinToString(","),
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            )
            state.attempts += attempt
            val right = questions.indices.count { questions[it]["answer"].asString == letters[it] }
            message(200, "Your answers have been saved: $right of ${questions.size} correct.")
        }

        server.route("GET", "/api/reading-comprehension/(\\d+)") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val answers = state.attempts.filter { it.userId == user.id && it.materialId == request.params[0].toInt() }
                .map { mapOf("id" to it.id, "material_id" to it.materialId, "answer" to it.answer, "created_at" to it.createdAt) }
            json(200, mapOf("message" to "Attempts", "answers" to answers))
        }
    }

    private fun favorites(seed: JsonObject, userId: Int) =
        seed.getAsJsonArray("favorite_words").map { it.asJsonObject }.filter { it["user_id"].asInt == userId }

    /** A one-page PDF showing [title]. */
    fun pdf(title: String): ByteArray {
        val text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val stream = "BT /F1 24 Tf 72 720 Td ($text) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            val at = out.length
            out.append("${i + 1} 0 obj\n$body\nendobj\n")
            at
        }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }

    /** [seconds] of silence as 16-bit mono WAV at 8 kHz. */
    private fun wav(seconds: Int): ByteArray {
        val data = 8000 * 2 * seconds
        val buffer = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        buffer.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(data)
        return buffer.array()
    }
}
