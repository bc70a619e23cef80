// Part of the backend stand-in (BackendServer.kt): membership and payment – the subscription, the
// plans priced by currency, plan changes, pause, cancel, survey, introduction, card and PayPal
// payment, the card on file – and the weekly auto-schedule slots a plan change may remove. State per
// user, seeded from membership.json; the introduction and e-mail are the user's account's. Payments
// are declined unless a test sets Store.paymentsApproved.
package server

import com.google.gson.JsonObject
import server.BackendServer.Companion.EMAIL
import server.BackendServer.Companion.json
import server.BackendServer.Companion.message
import java.time.LocalDate
import java.time.YearMonth

object MembershipEndpoints {

    class Plan(val id: Int, val name: String, val type: String, val sessions: Int, val price: Map<String, Int>)

    class Slot(val id: Int, val dayOfWeek: String, val time: String, val teacherId: Int)

    class Change(val id: Int, val toPlanId: Int, val changeType: String, val createdAt: LocalDate)

    class Subscription(
        val id: Int, var planId: Int, val providerName: String, val cardType: String,
        var cardNum: String, var cardDueDate: String, var firstName: String, var lastName: String,
        val createdAt: LocalDate, var heardAboutUs: Int, var remainSessions: Int
    ) {
        var pausedMonths = 0
        var canceledReason: String? = null
        var change: Change? = null

        /** The next renewal: createdAt plus whole months, after today. */
        fun endDate(): LocalDate {
            var end = createdAt.plusMonths(1)
            while (!end.isAfter(LocalDate.now())) end = end.plusMonths(1)
            return end
        }
    }

    class Store(seed: JsonObject) {
        /** Test-only switch: every payment is declined (unpaid) unless a test sets this. */
        var paymentsApproved = false

        val plans = seed.getAsJsonArray("plans").map {
            val p = it.asJsonObject
            Plan(p["id"].asInt, p["name"].asString, p["type"].asString, p["count_sessions"].asInt,
                p.getAsJsonObject("price").entrySet().associate { (k, v) -> k to v.asInt })
        }

        /** By user id. */
        val subscriptions = seed.getAsJsonArray("subscriptions").associate {
            val s = it.asJsonObject
            s["user_id"].asInt to Subscription(
                s["id"].asInt, s["plan_id"].asInt, s["provider_name"].asString, s["card_type"].asString,
                s["card_num"].asString, s["card_due_date"].asString, s["first_name"].asString,
                s["last_name"].asString, LocalDate.now().minusMonths(s["months_ago"].asLong), s["heard_about_us"].asInt,
                s["remain_sessions"].asInt
            )
        }.toMutableMap()

        /** By user id: the weekly auto-schedule slots. */
        val slots = seed.getAsJsonObject("auto_schedule").entrySet().associate { (id, list) ->
            id.toInt() to list.asJsonArray.map {
                val s = it.asJsonObject
                Slot(s["id"].asInt, s["day_of_week"].asString, s["time"].asString, s["teacher_id"].asInt)
            }.toMutableList()
        }.toMutableMap()

        /** Survey answers by user id: slug to value. */
        val surveyAnswers = mutableMapOf<Int, Pair<String, String>>()

        /** Open PayPal checkouts by id: user id to plan id. */
        val checkouts = mutableMapOf<Int, Pair<Int, Int>>()

        var nextId = 1000
    }

    /** The membership state of a running server. */
    fun of(server: BackendServer): Store = server.state.part(this) { Store(State.load("membership.json")) }

    fun register(server: BackendServer) {
        val store = of(server)
        val state = server.state

        fun planJson(plan: Plan) = mapOf(
            "id" to plan.id, "name" to plan.name, "type" to plan.type, "count_sessions" to plan.sessions,
            "price" to plan.price.mapValues { it.value.toString() }
        )

        fun planChangeJson(sub: Subscription, change: Change, status: String, immediate: Boolean): Map<String, Any> {
            val from = store.plans.first { it.id == sub.planId }
            val to = store.plans.first { it.id == change.toPlanId }
            return mapOf(
                "message" to "Plan change", "current_plan" to planJson(from), "new_plan" to planJson(to),
                "plan_change" to mapOf(
                    "id" to change.id, "change_type" to change.changeType, "from_plan_id" to from.id,
                    "to_plan_id" to to.id, "subscription_id" to sub.id, "status" to status,
                    "immediate_effect" to immediate, "scheduled_date" to sub.endDate().toString(),
                    "created_at" to change.createdAt.toString(), "updated_at" to change.createdAt.toString(),
                    "price_differences" to to.price.mapValues { (k, v) -> maxOf(0, v - from.price.getValue(k)).toString() }
                )
            )
        }

        fun subscriptionJson(sub: Subscription) = mapOf(
            "id" to sub.id, "plan_id" to sub.planId, "provider_name" to sub.providerName,
            "card_type" to sub.cardType, "is_paused" to (sub.pausedMonths > 0),
            "paused_duration" to sub.pausedMonths,
            "resume_date" to sub.endDate().plusMonths(sub.pausedMonths.toLong()).toString(),
            "is_canceled" to (sub.canceledReason != null), "heard_about_us" to sub.heardAboutUs,
            "change_request" to sub.change?.let { planChangeJson(sub, it, "pending", false) },
            "end_date" to sub.endDate().toString(), "created_at" to sub.createdAt.toString()
        )

        // the expiry as kept (YYMM, as paid with) is answered MMYY
        fun cardJson(sub: Subscription) = mapOf(
            "response" to mapOf(
                "cardNum" to "X".repeat(12) + sub.cardNum.takeLast(4), "cardDueDate" to sub.cardDueDate.drop(2) + sub.cardDueDate.take(2),
                "customerFirstName" to sub.firstName, "customerLastName" to sub.lastName
            )
        )

        // the whole UserRes (HomeEndpoints)
        fun profileJson(user: State.User) = HomeEndpoints.userRes(server, user)

        /** YYMM of a month not yet past. */
        fun validExpiry(yymm: String): Boolean {
            if (!Regex("\\d{4}").matches(yymm)) return false
            val month = yymm.substring(2).toInt()
            return month in 1..12 && !YearMonth.of(2000 + yymm.substring(0, 2).toInt(), month).isBefore(YearMonth.now())
        }

        fun str(request: BackendServer.Request, key: String) =
            request.body[key]?.takeIf { !it.isJsonNull }?.asString.orEmpty().trim()

        /** The caller's subscription, else the reply to give. */
        fun subscriptionOf(request: BackendServer.Request): Pair<Subscription?, BackendServer.Reply?> {
            val user = request.user ?: return null to message(401, "Unauthenticated.")
            val sub = store.subscriptions[user.id] ?: return null to message(404, "You have no membership.")
            return sub to null
        }

        /** The caller's live (not canceled, not paused) subscription, else the reply to give. */
        fun liveSubscription(request: BackendServer.Request): Pair<Subscription?, BackendServer.Reply?> {
            val (sub, error) = subscriptionOf(request)
            return when {
                sub == null -> null to error
                sub.canceledReason != null -> null to message(422, "Your membership is canceled.")
                sub.pausedMonths > 0 -> null to message(422, "Your membership is paused.")
                else -> sub to null
            }
        }

        fun firstMonthOver(sub: Subscription) = !sub.createdAt.plusMonths(1).isAfter(LocalDate.now())

        server.route("GET", "/api/plans") {
            json(200, mapOf("message" to "Plans", "data" to store.plans.map { planJson(it) }))
        }

        server.route("GET", "/api/subscription") { request ->
            val (sub, error) = subscriptionOf(request)
            if (sub == null) error!! else json(200, subscriptionJson(sub))
        }

        /** Checks a plan change to the body's to_plan_id; the change or the reply to give. */
        fun planChange(request: BackendServer.Request): Pair<Pair<Subscription, Change>?, BackendServer.Reply?> {
            val (sub, error) = liveSubscription(request)
            sub ?: return null to error
            val to = store.plans.firstOrNull { it.id == request.body["to_plan_id"]?.asInt }
                ?: return null to message(404, "No such plan.")
            val from = store.plans.first { it.id == sub.planId }
            return when {
                request.body["subscription_id"]?.asInt != sub.id -> null to message(404, "No such membership.")
                to.id == from.id -> null to message(422, "This is your current plan.")
                sub.change != null -> null to message(422, "A plan change is already waiting. Cancel it first.")
                else -> (sub to Change(store.nextId++, to.id, if (to.sessions > from.sessions) "upgrade" else "downgrade", LocalDate.now())) to null
            }
        }

        server.route("POST", "/api/subscription/plan-change/preview") { request ->
            val (change, error) = planChange(request)
            if (change == null) error!!
            else json(200, planChangeJson(change.first, change.second, "preview", change.second.changeType == "upgrade"))
        }

        server.route("POST", "/api/subscription/plan-change") { request ->
            val (change, error) = planChange(request)
            change ?: return@route error!!
            val (sub, planChange) = change
            val immediate = request.body["immediate_effect"]?.asBoolean == true && planChange.changeType == "upgrade"
            if (immediate && !store.paymentsApproved) return@route message(402, "The payment for the upgrade was declined.")
            val remove = request.body["slots_to_delete"]?.asJsonArray?.map { it.asInt }.orEmpty()
            store.slots[request.user!!.id]?.removeAll { it.id in remove }
            if (immediate) {
                sub.planId = planChange.toPlanId
                message(200, "Your plan has been changed.")
            } else {
                sub.change = planChange
                message(200, "Your plan changes on ${sub.endDate()}.")
            }
        }

        server.route("PUT", "/api/subscription/plan-change/(\\d+)") { request ->
            val (sub, error) = subscriptionOf(request)
            when {
                sub == null -> error!!
                sub.change?.id != request.params[0].toInt() -> message(404, "No such plan change.")
                else -> {
                    sub.change = null
                    message(200, "The plan change has been canceled.")
                }
            }
        }

        server.route("POST", "/api/subscription/pause") { request ->
            val (sub, error) = liveSubscription(request)
            val months = Regex("^\\d+").find(str(request, "pauseDuration"))?.value?.toInt() ?: 0
            when {
                sub == null -> error!!
                !firstMonthOver(sub) -> message(422, "A membership can be paused once its first month is over.")
                months !in 1..3 -> message(422, "A pause lasts 1 to 3 months.")
                else -> {
                    sub.pausedMonths = months
                    message(200, "Your membership is paused for $months months.")
                }
            }
        }

        server.route("POST", "/api/subscription/cancel") { request ->
            val (sub, error) = subscriptionOf(request)
            val reason = str(request, "reason")
            when {
                sub == null -> error!!
                sub.canceledReason != null -> message(422, "Your membership is already canceled.")
                !firstMonthOver(sub) -> message(422, "A membership can be canceled once its first month is over.")
                reason.isEmpty() -> message(422, "Please tell us why you are leaving.")
                else -> {
                    sub.canceledReason = reason
                    sub.change = null
                    message(200, "Your membership is canceled.")
                }
            }
        }

        server.route("POST", "/api/survey-answer") { request ->
            val (sub, error) = subscriptionOf(request)
            if (sub == null) return@route error!!
            store.surveyAnswers[request.user!!.id] = str(request, "slug") to str(request, "value")
            sub.heardAboutUs = 1
            message(200, "Thank you!")
        }

        server.route("GET", "/api/profile") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            json(200, profileJson(user))
        }

        server.route("POST", "/api/profile/introduction") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val introduction = str(request, "introduction")
            if (introduction.isEmpty()) return@route message(422, "Please tell us something about you.")
            state.account(user.id).addProperty("introduction", introduction)
            json(200, profileJson(user))
        }

        server.route("POST", "/api/profile/email") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val email = str(request, "email")
            when {
                !EMAIL.matches(email) -> message(422, "The email must be a valid email address.")
                state.userByEmail(email).let { it != null && it !== user } -> message(422, "The email has already been taken.")
                else -> {
                    user.email = email
                    json(200, profileJson(user))
                }
            }
        }

        server.route("GET", "/api/auto-schedule") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val sub = store.subscriptions[user.id]
            json(200, mapOf(
                "message" to "Auto schedule",
                "auto_schedule_data" to store.slots[user.id].orEmpty().map {
                    mapOf("id" to it.id, "day_of_week" to it.dayOfWeek, "time" to it.time,
                        "teacher_id" to it.teacherId, "student_id" to user.id)
                },
                "change_request" to sub?.change?.let { planChangeJson(sub, it, "pending", false) }
            ))
        }

        server.route("POST", "/api/payment") { request ->
            val user = request.user ?: return@route message(401, "Unauthenticated.")
            val plan = store.plans.firstOrNull { it.id == request.body["planId"]?.asInt }
                ?: return@route message(404, "No such plan.")
            if (store.subscriptions[user.id]?.let { it.canceledReason == null } == true) {
                return@route message(422, "You already have a membership.")
            }
            if (str(request, "paymentMethod") == "PayPal") {
                val id = store.nextId++
                store.checkouts[id] = user.id to plan.id
                return@route json(200, mapOf("message" to "PayPal", "data" to mapOf("paymentLink" to "${server.url}paypal/checkout/$id")))
            }
            val card = str(request, "CardNum")
            when {
                !Regex("\\d{16}").matches(card) -> message(422, "The card number is invalid.")
                !validExpiry(str(request, "ExpDate_YYMM")) -> message(422, "The card expiry date is invalid.")
                !Regex("\\d{3,4}").matches(str(request, "CVV2")) -> message(422, "The CVV is invalid.")
                str(request, "firstName").isEmpty() || str(request, "lastName").isEmpty() -> message(422, "The invoice name is required.")
                !store.paymentsApproved -> message(402, "The payment was declined by the card issuer.")
                else -> {
                    store.subscriptions[user.id] = Subscription(
                        store.nextId++, plan.id, "iCredit", "Credit", card, str(request, "ExpDate_YYMM"),
                        str(request, "firstName"), str(request, "lastName"), LocalDate.now(), 0, plan.sessions
                    )
                    message(200, "The payment was approved.")
                }
            }
        }

        // PayPal returns to the app's callback only when the payment was approved
        server.route("GET", "/paypal/checkout/(\\d+)") { request ->
            val id = request.params[0]
            if (store.checkouts[id.toInt()] == null) return@route message(404, "No such checkout.")
            val next = if (store.paymentsApproved) "callback" else "declined"
            BackendServer.Reply(200, "<html><body><a href=\"/paypal/$next/$id\">Pay with PayPal</a></body></html>", "text/html; charset=utf-8")
        }

        server.route("GET", "/paypal/(callback|declined)/(\\d+)") { request ->
            val (userId, planId) = store.checkouts.remove(request.params[1].toInt())
                ?: return@route message(404, "No such checkout.")
            val text = if (request.params[0] == "callback" && store.paymentsApproved) {
                store.subscriptions[userId] = Subscription(store.nextId++, planId, "PayPal", "", "", "", "", "", LocalDate.now(), 0,
                    store.plans.first { it.id == planId }.sessions)
                "The payment was approved."
            } else {
                "The payment was declined."
            }
            BackendServer.Reply(200, "<html><body><p>$text</p></body></html>", "text/html; charset=utf-8")
        }

        server.route("GET", "/api/subscription/card") { request ->
            val (sub, error) = subscriptionOf(request)
            when {
                sub == null -> error!!
                sub.providerName != "iCredit" -> message(404, "Your membership is not paid by card.")
                else -> json(200, cardJson(sub))
            }
        }

        server.route("POST", "/api/subscription/card") { request ->
            val (sub, error) = subscriptionOf(request)
            val card = str(request, "CardNumber")
            when {
                sub == null -> error!!
                sub.providerName != "iCredit" -> message(404, "Your membership is not paid by card.")
                !Regex("\\d{16}").matches(card) -> message(422, "The card number is invalid.")
                !validExpiry(str(request, "DueDateYYMM")) -> message(422, "The card expiry date is invalid.")
                else -> {
                    sub.cardNum = card
                    sub.cardDueDate = str(request, "DueDateYYMM")
                    json(200, cardJson(sub))
                }
            }
        }

        server.route("POST", "/api/subscription/invoice-name") { request ->
            val (sub, error) = subscriptionOf(request)
            val first = str(request, "customerFirstName")
            val last = str(request, "customerLastName")
            when {
                sub == null -> error!!
                first.isEmpty() || last.isEmpty() -> message(422, "The invoice name is required.")
                else -> {
                    sub.firstName = first
                    sub.lastName = last
                    json(200, cardJson(sub))
                }
            }
        }
    }
}
