/*
 * Part of the cabinet stand-in (CabinetServer.kt): support tickets, TV pairing by code, the bonus
 * wheel, card and weekly gift, promo and friend codes, and the "expansion" pages (subscription
 * timeline, location votes), at the paths that AppViewModel calls.
 */
package info.melromex.cabinet

import info.melromex.cabinet.CabinetServer.Fail
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

internal class CabinetFeatures(private val server: CabinetServer) {
    private val tickets = mutableListOf<JSONObject>()
    private val pairings = mutableMapOf<String, JSONObject>()
    private val promos = mutableMapOf("START" to JSONObject().put("kopeks", 5_000L).put("used_by", JSONArray()))
    private val locations = listOf(
        Triple("JP", "Япония", "voting"), Triple("SG", "Сингапур", "voting"), Triple("KZ", "Казахстан", "launching"), Triple("US", "США", "planned"),
    )
    // The wheel in its fixed order (ui/RewardSpin.kt) with the weight of each slice.
    private val prizes = listOf("+1 день" to 30, "+2 дня" to 15, "+3 дня" to 5, "−5% скидка" to 20, "−10% скидка" to 10, "+1 попытка" to 20)

    init {
        with(server) {
            support()
            tv()
            rewards()
            api("POST", "/native/promo/activate") { promo(user, body.getString("code").trim().uppercase()) }
            api("GET", "/native/expansion/subscription-timeline") {
                val user = user
                val items = JSONArray()
                ledger.filter { it.getLong("user") == user.getLong("id") && it.getString("type") == "purchase" }.forEach {
                    items.put(JSONObject().put("title", it.getString("description")).put("days", it.getLong("days"))
                        .put("amount_kopeks", -it.getLong("amount_kopeks")).put("created_at", it.getString("created_at")))
                }
                user.optInt("reserved_days").takeIf { it > 0 }?.let {
                    items.put(JSONObject().put("title", "Бонусные дни").put("days", it).put("status", "reserved").put("created_at", stamp()))
                }
                JSONObject().put("items", items)
            }
            api("GET", "/native/expansion/location-votes") { votes(user) }
            api("POST", "/native/expansion/location-votes") {
                val code = body.getString("code")
                require(locations.any { it.first == code && it.third == "voting" })
                votes(user.put("vote", code))
            }
        }
    }

    private fun CabinetServer.votes(user: JSONObject) = JSONObject().put("selected", user.opt("vote")).put("items", JSONArray(locations.map { (code, title, status) ->
        JSONObject().put("code", code).put("title", title).put("status", status).put("votes", users.count { it.optString("vote") == code })
    }))

    // ---------------------------------------------------------------- support

    private fun CabinetServer.support() {
        fun ticket(user: JSONObject, id: String) =
            tickets.firstOrNull { it.getLong("user") == user.getLong("id") && it.getLong("id").toString() == id } ?: throw Fail(404, "ticket_not_found")
        fun messages(ticket: JSONObject) = ticket.getJSONArray("messages").objects()
        fun message(ticket: JSONObject, role: String, text: String, key: String? = null) = JSONObject().put("id", nextId()).put("role", role)
            .put("text", text).put("created_at", stamp()).put("key", key).also { ticket.getJSONArray("messages").put(it); ticket.put("updated_at", stamp()) }
        fun public(message: JSONObject) = JSONObject(message, arrayOf("id", "role", "text", "created_at"))
        fun view(ticket: JSONObject) = JSONObject(ticket, arrayOf("id", "title", "closed", "notify", "updated_at"))
            .put("unread_count", messages(ticket).count { it.getString("role") == "admin" && it.getLong("id") > ticket.getLong("read") })
            .put("last_message", messages(ticket).lastOrNull()?.let(::public))

        api("GET", "/native/support/tickets") {
            val mine = tickets.filter { it.getLong("user") == user.getLong("id") }.sortedByDescending { it.getString("updated_at") }
            val cursor = query["cursor"]?.toIntOrNull() ?: 0
            val more = mine.size > cursor + 20
            JSONObject().put("configured", true).put("items", JSONArray(mine.drop(cursor).take(20).map(::view))).put("has_more", more)
                .put("next_cursor", if (more) cursor + 20 else null).put("unread_total", mine.sumOf { view(it).getInt("unread_count") })
        }
        api("POST", "/native/support/tickets") {
            val user = user
            val key = body.getString("idempotency_key")
            tickets.firstOrNull { it.getLong("user") == user.getLong("id") && it.getString("key") == key }?.let { return@api view(it) }
            val text = body.getString("text").trim()
            require(text.length in 1..4_000)
            val ticket = JSONObject().put("id", nextId()).put("user", user.getLong("id")).put("key", key).put("title", text.lineSequence().first().take(60))
                .put("closed", false).put("notify", true).put("read", 0L).put("messages", JSONArray())
            tickets += ticket
            message(ticket, "user", text)
            // The desk confirms each new request at once; that is the first answer the user sees.
            val reply = message(ticket, "admin", "Обращение №${ticket.getLong("id")} принято. Ответ придёт в этот чат.")
            event(user, "support", reply.getString("text"), "support", JSONObject().put("ticket_id", ticket.getLong("id")))
            view(ticket)
        }
        api("GET", "/native/support/tickets/{}/messages") {
            val ticket = ticket(user, params[0])
            val before = query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
            val older = messages(ticket).filter { it.getLong("id") < before }
            JSONObject().put("ticket", view(ticket)).put("items", JSONArray(older.takeLast(50).map(::public))).put("has_more", older.size > 50)
        }
        api("POST", "/native/support/tickets/{}/messages") {
            val ticket = ticket(user, params[0])
            val key = body.getString("idempotency_key")
            messages(ticket).firstOrNull { it.optString("key") == key }?.let { return@api public(it) }
            val text = body.getString("text").trim()
            require(text.length in 1..4_000)
            // Writing to a closed request opens it again.
            ticket.put("closed", false)
            public(message(ticket, "user", text, key))
        }
        api("POST", "/native/support/tickets/{}/read") {
            val ticket = ticket(user, params[0])
            view(ticket.put("read", maxOf(ticket.getLong("read"), body.getLong("message_id"))))
        }
        api("PATCH", "/native/support/tickets/{}") {
            val ticket = ticket(user, params[0])
            val title = body.optString("title", ticket.getString("title")).trim()
            require(title.length in 1..80)
            view(ticket.put("title", title).put("closed", body.optBoolean("closed", ticket.getBoolean("closed")))
                .put("notify", body.optBoolean("notify", ticket.getBoolean("notify"))))
        }
        api("DELETE", "/native/support/tickets/{}") { tickets.remove(ticket(user, params[0])); ok() }
    }

    // ---------------------------------------------------------------- TV pairing: the TV shows a code, a signed-in phone approves it

    private fun CabinetServer.tv() {
        fun status(pairing: JSONObject) = pairing.getString("status").let { if (it == "pending" && pairing.getLong("expires") < clock()) "expired" else it }
        fun pending(ticket: String?): JSONObject {
            val pairing = pairings[ticket] ?: throw Fail(404, "pairing_not_found")
            if (status(pairing) == "expired") throw Fail(410, "pairing_expired")
            if (status(pairing) != "pending") throw Fail(409, "pairing_closed")
            return pairing
        }

        api("POST", "/native/tv/start") {
            val ticket = hex(16)
            var code: String
            do { code = "%08d".format(random.nextInt(100_000_000)) } while (pairings.values.any { it.getString("display_code") == code && status(it) == "pending" })
            pairings[ticket] = JSONObject().put("ticket", ticket).put("display_code", code).put("status", "pending").put("expires", clock() + 180)
                .put("device_model", header("User-Agent"))
            JSONObject().put("ticket", ticket).put("display_code", code).put("expires_in", 180)
        }
        api("GET", "/native/tv/status") {
            val pairing = pairings[query["ticket"]] ?: throw Fail(404, "pairing_not_found")
            JSONObject().put("status", status(pairing)).put("auth", pairing.opt("auth"))
        }
        api("POST", "/native/tv/inspect") {
            user
            val code = body.getString("code")
            // A code that no TV shows is wrong (422); one whose request ended, expired (410).
            val pairing = pairings.values.lastOrNull { it.getString("display_code") == code } ?: throw Fail(422, "pairing_code_invalid")
            if (status(pairing) != "pending") throw Fail(410, "pairing_expired")
            JSONObject(pairing, arrayOf("ticket", "display_code", "device_model"))
        }
        api("POST", "/native/tv/approve") {
            val user = user
            pending(body.getString("ticket")).put("status", "approved").put("auth", newSession(user))
            JSONObject().put("status", "approved")
        }
        api("POST", "/native/tv/cancel") {
            pending(body.getString("ticket")).put("status", "cancelled")
            JSONObject().put("status", "cancelled")
        }
    }

    // ---------------------------------------------------------------- wheel, card, weekly gift and offers

    /** The account's reward record, moved on to today (Moscow): one free attempt a day, day prizes counted per month. */
    private fun CabinetServer.record(user: JSONObject): JSONObject {
        val record = user.optJSONObject("rewards") ?: JSONObject().put("attempts", 0).put("offers", JSONArray()).put("history", JSONArray())
            .also { user.put("rewards", it) }
        val today = now().toLocalDate().toString()
        if (record.optString("day") != today) record.put("day", today).put("spins_today", 0).put("attempts", minOf(record.getInt("attempts") + 1, 3))
        if (record.optString("month") != today.take(7)) record.put("month", today.take(7)).put("month_days", 0)
        return record
    }

    // At most 7 wheel days a month: a day prize that would pass it has no chance.
    private fun weights(record: JSONObject) = prizes.mapIndexed { index, prize -> if (index < 3 && record.getInt("month_days") + index + 1 > 7) 0 else prize.second }

    private fun CabinetServer.state(user: JSONObject): JSONObject {
        val record = record(user)
        val weights = weights(record)
        val offers = record.getJSONArray("offers").objects().filter { it.getString("status") != "used" && OffsetDateTime.parse(it.getString("expires_at")).isAfter(now()) }
        return JSONObject().put("code", user.getString("promo_code")).put("attempts", record.getInt("attempts")).put("spins_today", record.getInt("spins_today"))
            .put("server_time", stamp()).put("next_free_at", stamp(now().toLocalDate().plusDays(1).atStartOfDay(zone).toOffsetDateTime()))
            .put("prizes", JSONArray(prizes.mapIndexed { index, prize ->
                JSONObject().put("label", prize.first).put("weight", weights[index]).put("chance", weights[index] * 100.0 / weights.sum())
            }))
            .put("month_days", record.getInt("month_days")).put("weekly_progress", record.optInt("weekly")).put("offers", JSONArray(offers))
            .put("invited", user.optInt("invited")).put("earned_days", user.optInt("earned_days")).put("reserved_days", user.optInt("reserved_days"))
            .put("can_redeem", !user.has("referrer"))
    }

    /** Days go to the running plan, or are kept for the first one when there is none. */
    private fun CabinetServer.addDays(user: JSONObject, days: Int): String {
        val plan = plan(user) ?: return "reserved".also { user.put("reserved_days", user.optInt("reserved_days") + days) }
        plan.put("end_date", stamp(OffsetDateTime.parse(plan.getString("end_date")).plusDays(days.toLong())))
        return "credited"
    }

    private fun CabinetServer.history(user: JSONObject, label: String, type: String, extra: JSONObject = JSONObject()) =
        record(user).getJSONArray("history").put(extra.put("label", label).put("type", type).put("created_at", stamp()))

    private fun CabinetServer.play(user: JSONObject, card: Boolean): JSONObject {
        val record = record(user)
        if (record.getInt("attempts") == 0) throw Fail(409, "wheel_no_attempts")
        // Three plays a day at most; the card is the day's first play.
        if (record.getInt("spins_today") >= (if (card) 1 else 3)) throw Fail(429, "daily_limit")
        val weights = weights(record)
        var pick = random.nextInt(weights.sum())
        val index = weights.indexOfFirst { pick -= it; pick < 0 }
        record.put("attempts", record.getInt("attempts") - 1).put("spins_today", record.getInt("spins_today") + 1)
        val result = JSONObject().put("index", index).put("label", prizes[index].first)
        val row = JSONObject()
        when (index) {
            0, 1, 2 -> {
                record.put("month_days", record.getInt("month_days") + index + 1)
                result.put("kind", "days").put("credit_status", addDays(user, index + 1))
                row.put("credit_status", result.getString("credit_status"))
            }
            3, 4 -> {
                val percent = if (index == 3) 5 else 10
                val offer = JSONObject().put("id", nextId()).put("percent", percent).put("label", "Скидка $percent%").put("status", "available")
                    .put("expires_at", stamp(now().plusDays(7)))
                record.getJSONArray("offers").put(offer)
                result.put("kind", "discount").put("offer_id", offer.getLong("id"))
                row.put("offer_id", offer.getLong("id"))
            }
            else -> { record.put("attempts", record.getInt("attempts") + 1); result.put("kind", "attempt") }
        }
        history(user, prizes[index].first, if (card) "card" else "wheel", row)
        return JSONObject().put("state", state(user)).put("result", result)
    }

    /** Activates a discount for the next purchase (7 days); discounts do not stack. */
    private fun CabinetServer.claim(user: JSONObject, id: Long): String {
        val offers = record(user).getJSONArray("offers").objects()
        val offer = offers.firstOrNull { it.getLong("id") == id } ?: throw Fail(404, "not_found")
        if (!OffsetDateTime.parse(offer.getString("expires_at")).isAfter(now())) throw Fail(410, "reward_offer_expired")
        when (offer.getString("status")) {
            "claimed" -> return "already_claimed"
            "used" -> throw Fail(409, "used")
        }
        if (discount(user) != null) throw Fail(409, "active_discount_exists")
        offer.put("status", "claimed").put("expires_at", stamp(now().plusDays(7)))
        return "claimed"
    }

    private fun CabinetServer.rewards() {
        fun card(call: CabinetServer.Call, choice: Int, key: String): JSONObject {
            val user = call.user
            val keys = record(user).optJSONObject("keys") ?: JSONObject().also { record(user).put("keys", it) }
            // A repeated request (its answer was lost) gets the same card.
            keys.optJSONObject(key)?.let { return it.put("state", state(user)) }
            require(choice in 0..2)
            return play(user, true).put("choice", choice).also { keys.put(key, it) }
        }
        fun rows(user: JSONObject) = JSONObject().put("items", JSONArray(record(user).getJSONArray("history").objects().reversed().map { row ->
            val offer = record(user).getJSONArray("offers").objects().firstOrNull { it.getLong("id") == row.optLong("offer_id", -1) }
            JSONObject(row.toString()).apply { offer?.let { put("expires_at", it.getString("expires_at")).put("reward_status", it.getString("status")) } }
        }))

        api("GET", "/native/rewards/state") { state(user) }
        api("POST", "/native/rewards/spin") { play(user, false) }
        api("POST", "/native/rewards/card") { card(this, body.getInt("choice"), body.getString("request_id")) }
        api("POST", "/native/rewards/claim") { JSONObject().put("status", claim(user, body.getLong("offer_id"))) }
        api("GET", "/native/rewards/history") { rows(user) }
        api("POST", "/native/rewards/visit") {
            val user = user
            val record = record(user)
            var award = 0
            // One visit a day counts; the seventh gives a day, and a missed day does not reset the count.
            if (record.optString("visit") != record.getString("day")) {
                record.put("visit", record.getString("day")).put("weekly", record.optInt("weekly") + 1)
                if (record.getInt("weekly") >= 7) {
                    award = 1
                    record.put("weekly", 0)
                    history(user, "+1 день", "visits", JSONObject().put("credit_status", addDays(user, 1)))
                }
            }
            JSONObject().put("state", state(user)).put("weekly_award", award)
        }
    }

    // ---------------------------------------------------------------- promo and friend codes

    private fun CabinetServer.promo(user: JSONObject, code: String): JSONObject {
        require(code.length in 3..50)
        promos[code]?.let { promo ->
            val used = promo.getJSONArray("used_by")
            if ((0 until used.length()).any { used.getLong(it) == user.getLong("id") }) throw Fail(409, "already_used_by_user")
            used.put(user.getLong("id"))
            credit(user, promo.getLong("kopeks"), "promo", "Промокод $code")
            return JSONObject().put("status", "activated").put("referrer_applied", false)
                .put("bonus_description", "На баланс зачислено ${rubles(promo.getLong("kopeks"))}")
        }
        // A friend's code: seven days to each side, once per account.
        val owner = users.firstOrNull { it.getString("promo_code") == code } ?: throw Fail(404, "friend_code_invalid")
        if (owner === user) throw Fail(409, "friend_code_self")
        if (user.has("referrer")) throw Fail(409, "friend_bonus_already_received")
        if (owner.optLong("referrer") == user.getLong("id")) throw Fail(409, "friend_code_cycle")
        user.put("referrer", owner.getLong("id")).put("earned_days", user.optInt("earned_days") + 7)
        owner.put("invited", owner.optInt("invited") + 1).put("earned_days", owner.optInt("earned_days") + 7)
        val mine = addDays(user, 7)
        val theirs = addDays(owner, 7)
        history(user, "+7 дней", "friend", JSONObject().put("credit_status", mine))
        history(owner, "+7 дней", "friend", JSONObject().put("credit_status", theirs))
        return JSONObject().put("status", if (mine == "reserved") "reserved" else "applied").put("referrer_applied", theirs == "credited")
            .put("bonus_description", "+7 дней")
    }
}
