// Part of the backend stand-in (BackendServer.kt): the endpoints the app calls.
package server

import server.BackendServer.Companion.EMAIL
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message

object Endpoints {

    fun register(server: BackendServer) {
        val state = server.state
        HomeEndpoints.register(server)

        ReportsEndpoints.register(server)
        MaterialsEndpoints.register(server)
        TeachersEndpoints.register(server)
        BookingEndpoints.register(server)
        MembershipEndpoints.register(server)
        SettingsEndpoints.register(server)
        AuthEndpoints.register(server)

        server.route("GET", "/api/settings") {
            json(200, state.seed["settings"])
        }

        server.route("POST", "/api/change-password") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val old = request.body["oldPassword"]?.asString.orEmpty()
            val new = request.body["newPassword"]?.asString.orEmpty()
            val confirm = request.body["confirmNewPassword"]?.asString.orEmpty()
            when {
                old != user.password -> message(422, "The current password is incorrect.")
                new.length < 6 -> message(422, "The new password must be at least 6 characters.")
                new != confirm -> message(422, "The new password confirmation does not match.")
                else -> {
                    user.password = new
                    message(200, "Your password has been changed.")
                }
            }
        }

        server.route("POST", "/api/forgot-password") { request ->
            val email = request.body["email"]?.asString.orEmpty()
            when {
                !EMAIL.matches(email) -> message(422, "The email must be a valid email address.")
                state.userByEmail(email) == null -> message(404, "We can't find a user with that email address.")
                else -> {
                    state.resetLinksSent += email
                    message(200, "We have emailed your password reset link to $email.")
                }
            }
        }

        server.route("GET", "/(terms|privacy)/(en|iw|pl)") { request ->
            val (page, language) = request.params
            val text = state.seed.getAsJsonObject("pages").getAsJsonObject(page)[language].asString
            BackendServer.Reply(200, "<html><body><p>$text</p></body></html>", "text/html; charset=utf-8")
        }
    }
}
