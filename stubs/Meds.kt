// Stand-in for the app's backend (test-side only): medicine cards, reminder times, today's
// schedule, check-ins with report and calendar, nudges and praise. In-memory state.
package stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

class Checkin(val uid: String, val card: String, val drug: String, val dose: String, val slot: String,
              val date: LocalDate, val time: String, val by: String)

class Meds(private val be: Backend) {
    val slotNames = listOf("早", "中", "晚", "睡前")
    private val defaultTime = mapOf("早" to "08:00", "中" to "12:00", "晚" to "18:00", "睡前" to "21:00")
    private val fields = listOf("drug_name", "trade_name", "spec", "dosage_per_time", "times_per_day", "timing",
        "warning", "expiry_date", "condition", "indication", "doctor_advice")
    val cards = LinkedHashMap<String, JSONObject>()
    private val times = HashMap<String, JSONArray>()       // card id -> its own reminder times
    val checkins = ArrayList<Checkin>()
    val nudges = ArrayList<JSONObject>()
    val praise = ArrayList<JSONObject>()

    fun drop(uid: String) {
        cards.values.filter { it.optString("elder_id") == uid }.forEach { times.remove(it.optString("id")) }
        cards.values.removeIf { it.optString("elder_id") == uid }
        checkins.removeIf { it.uid == uid }
        nudges.removeIf { it.optString("to_user_id") == uid }; praise.removeIf { it.optString("elder_id") == uid }
    }

    fun cardsOf(uid: String) = cards.values.filter { it.optString("elder_id") == uid }
    fun slotsOf(c: JSONObject) = c.optJSONArray("schedule_slots")?.strings() ?: emptyList()
    private fun created(c: JSONObject) = LocalDate.parse(c.optString("created_at").take(10))
    private fun order(slot: String) = slotNames.indexOf(slot).let { if (it < 0) 99 else it }

    /** Slots from "每日N次" when none were chosen, as the app's confirm form picks them. */
    private fun slotsFor(timesPerDay: String) = when (Regex("(\\d+)\\s*次").find(timesPerDay)?.groupValues?.get(1)?.toIntOrNull() ?: 1) {
        1 -> listOf("早"); 2 -> listOf("早", "晚"); 3 -> listOf("早", "中", "晚"); else -> slotNames
    }

    private fun remaining(c: JSONObject, v: String) {
        if (v.isEmpty()) { c.remove("remaining_doses"); return }
        c.put("remaining_doses", Regex("\\d+").find(v)?.value?.toInt() ?: fail(400, "剩余数量请填数字"))
    }

    fun addCard(uid: String, b: JSONObject, on: LocalDate = LocalDate.now()): JSONObject {
        if (b.optString("drug_name").isBlank()) fail(400, "请填写药品名称")
        val c = obj("id" to be.nextId(), "elder_id" to uid, "created_at" to stamp(on.atTime(LocalDateTime.now().toLocalTime())))
        fields.forEach { c.put(it, b.optString(it).trim()) }
        val slots = b.optJSONArray("schedule_slots")?.strings().orEmpty().ifEmpty { slotsFor(c.optString("times_per_day")) }
        c.put("schedule_slots", arr(slots.distinct()))
        remaining(c, b.optString("remaining_doses").trim())
        cards[c.optString("id")] = c
        return c
    }

    /** A card the caller may see: their own, or a bound elder's. */
    private fun card(r: Req, id: String): JSONObject {
        val c = cards[id] ?: fail(404, "找不到这张药卡")
        be.access(r.user, c.optString("elder_id"))
        return c
    }

    /** This card's reminder times: set through PUT, else one per slot at the default time. */
    fun timesOf(c: JSONObject): List<JSONObject> = times[c.optString("id")]?.objs()
        ?: slotsOf(c).map { obj("slot" to it, "time" to (defaultTime[it] ?: "08:00"), "enabled" to true) }
    private fun timeOf(c: JSONObject, slot: String) = timesOf(c).find { it.optString("slot") == slot }?.optString("time")
        ?: defaultTime[slot] ?: "08:00"

    /** (doses expected, doses taken) of a user's current cards on a day, optionally one card only. */
    fun progress(uid: String, day: LocalDate, card: String = ""): Pair<Int, Int> {
        val cs = cardsOf(uid).filter { (card.isEmpty() || it.optString("id") == card) && !created(it).isAfter(day) }
        val expected = cs.sumOf { slotsOf(it).size }
        val done = cs.sumOf { c -> slotsOf(c).count { s -> isDone(uid, c.optString("id"), s, day) } }
        return expected to done
    }
    private fun isDone(uid: String, card: String, slot: String, day: LocalDate) =
        checkins.any { it.uid == uid && it.card == card && it.slot == slot && it.date == day }

    fun checkin(uid: String, c: JSONObject, slot: String, day: LocalDate = LocalDate.now(), by: String = uid) {
        if (isDone(uid, c.optString("id"), slot, day)) return
        val at = if (day == LocalDate.now()) stamp().substring(11, 16) else timeOf(c, slot)
        checkins += Checkin(uid, c.optString("id"), c.optString("drug_name"), c.optString("dosage_per_time"), slot, day, at, by)
        if (c.has("remaining_doses")) c.put("remaining_doses", maxOf(0, c.optInt("remaining_doses") - 1))
    }

    private fun checkinTarget(r: Req): Pair<JSONObject, String> {
        val c = card(r, r.need("card_id", "药卡"))
        if (r.s("elder_id").isNotEmpty() && r.target().id != c.optString("elder_id")) fail(400, "这张药卡不是这位老人的")
        val slot = r.need("slot", "时段")
        if (slot !in slotsOf(c)) fail(400, "这个药在「$slot」不用吃")
        return c to slot
    }

    private fun todayOf(u: User): JSONObject {
        val day = LocalDate.now()
        val groups = cardsOf(u.id).flatMap { c -> slotsOf(c).map { it to c } }.groupBy({ it.first }, { it.second })
        val schedule = groups.entries.sortedWith(compareBy({ order(it.key) }, { it.key })).map { (slot, cs) ->
            val items = cs.map { c ->
                obj("card_id" to c.optString("id"), "slot" to slot, "time" to timeOf(c, slot),
                    "done" to isDone(u.id, c.optString("id"), slot, day), "remaining_doses" to c.opt("remaining_doses"))
                    .apply { listOf("drug_name", "trade_name", "spec", "dosage_per_time", "timing", "condition").forEach { put(it, c.optString(it)) } }
            }.sortedBy { it.optString("time") }
            obj("slot" to slot, "time" to items.first().optString("time"), "items" to arr(items),
                "done" to items.count { it.optBoolean("done") }, "total" to items.size)
        }
        val (total, done) = progress(u.id, day)
        val mine = { l: List<JSONObject>, k: String -> arr(l.filter { it.optString(k) == u.id && it.optString("at").startsWith(day.toString()) }) }
        return obj("date" to day.toString(), "elder_id" to u.id, "elder_name" to u.name, "schedule" to arr(schedule),
            "total" to total, "done" to done, "all_done" to (total > 0 && done >= total),
            "praise" to mine(praise, "elder_id"), "nudges" to mine(nudges, "to_user_id"))
    }

    fun routes() {
        be.on("GET", "/api/cards") { r -> obj("cards" to arr(cardsOf(r.target().id))) }
        be.on("POST", "/api/cards") { r -> obj("card" to addCard(r.target().id, r.body)) }
        be.on("PATCH", "/api/cards/{id}") { r ->
            val c = card(r, r.pathArgs[0])
            if (r.body.has("drug_name") && r.s("drug_name").isEmpty()) fail(400, "药品名称不能为空")
            fields.filter { r.body.has(it) }.forEach { c.put(it, r.s(it)) }
            r.body.optJSONArray("schedule_slots")?.strings()?.let { if (it.isEmpty()) fail(400, "至少选一个服药时段"); c.put("schedule_slots", arr(it.distinct())) }
            if (r.body.has("remaining_doses")) remaining(c, r.s("remaining_doses"))
            obj("card" to c)
        }
        be.on("DELETE", "/api/cards/{id}") { r -> card(r, r.pathArgs[0]); cards.remove(r.pathArgs[0]); times.remove(r.pathArgs[0]); null }
        be.on("GET", "/api/cards/{id}/reminders") { r -> obj("times" to arr(timesOf(card(r, r.pathArgs[0])))) }
        be.on("PUT", "/api/cards/{id}/reminders") { r ->
            val c = card(r, r.pathArgs[0])
            val list = (r.body.optJSONArray("times") ?: fail(400, "请给出提醒时间")).objs().map { t ->
                val slot = t.optString("slot").trim().ifEmpty { fail(400, "每个提醒都要有时段") }
                val m = Regex("^(\\d{1,2}):(\\d{2})$").find(t.optString("time").trim())
                val (h, mi) = m?.destructured?.let { (a, b) -> a.toInt() to b.toInt() } ?: fail(400, "时间格式不对，如 08:30")
                if (h > 23 || mi > 59) fail(400, "时间格式不对，如 08:30")
                val on = t.opt("enabled").let { it == null || it == true || it.toString() == "1" || it.toString() == "true" }
                obj("slot" to slot, "time" to "%02d:%02d".format(h, mi), "enabled" to on)
            }
            times[c.optString("id")] = arr(list)
            c.put("schedule_slots", arr((slotsOf(c) + list.map { it.optString("slot") }).distinct()))
            obj("times" to arr(list))
        }
        // One reminder per slot of the caller's cards: the earliest enabled card time; enabled = 1/0.
        be.on("GET", "/api/reminders") { r ->
            obj("reminders" to arr(cardsOf(r.user.id).flatMap { timesOf(it) }.groupBy { it.optString("slot") }.entries.sortedWith(compareBy({ order(it.key) }, { it.key })).map { (slot, ts) ->
                val on = ts.filter { it.optBoolean("enabled", true) }
                obj("slot" to slot, "time" to (on.ifEmpty { ts }).minOf { it.optString("time") }, "enabled" to if (on.isEmpty()) 0 else 1)
            }))
        }
        be.on("GET", "/api/today") { r -> todayOf(r.target()) }
        be.on("POST", "/api/checkins") { r ->
            val (c, slot) = checkinTarget(r); val uid = c.optString("elder_id")
            checkin(uid, c, slot, by = r.user.id)
            val (total, done) = progress(uid, LocalDate.now())
            obj("ok" to true, "total" to total, "done" to done, "remaining_doses" to c.opt("remaining_doses"))
        }
        be.on("DELETE", "/api/checkins") { r ->
            val (c, slot) = checkinTarget(r); val uid = c.optString("elder_id")
            if (checkins.removeIf { it.uid == uid && it.card == c.optString("id") && it.slot == slot && it.date == LocalDate.now() }
                && c.has("remaining_doses")) c.put("remaining_doses", c.optInt("remaining_doses") + 1)
            val (total, done) = progress(uid, LocalDate.now())
            obj("ok" to true, "total" to total, "done" to done)
        }
        be.on("GET", "/api/checkins/report") { r ->
            val u = r.target(); val card = r.s("card_id")
            val days = r.s("days").toIntOrNull()?.coerceIn(1, 366) ?: 30
            val from = LocalDate.now().minusDays(days - 1L)
            val inRange = checkins.filter { it.uid == u.id && !it.date.isBefore(from) }
            val list = inRange.filter { card.isEmpty() || it.card == card }
            val full = { d: LocalDate -> progress(u.id, d, card).let { it.first > 0 && it.second >= it.first } }
            var d = LocalDate.now().let { if (full(it)) it else it.minusDays(1) }
            var streak = 0
            while (streak < 366 && full(d)) { streak++; d = d.minusDays(1) }
            obj("elder_id" to u.id, "range" to days, "streak" to streak, "total" to list.size,
                "active_days" to list.map { it.date }.distinct().size,
                "by_drug" to arr(inRange.groupBy { it.card }.map { (id, cs) -> obj("card_id" to id, "drug_name" to cs.last().drug, "times" to cs.size) }
                    .sortedByDescending { it.optInt("times") }),
                "days" to arr(list.groupBy { it.date }.entries.sortedByDescending { it.key }.map { (day, cs) ->
                    val (exp, done) = progress(u.id, day, card)
                    obj("date" to day.toString(), "expected" to exp, "done" to done, "items" to arr(cs.sortedBy { it.time }.map {
                        obj("card_id" to it.card, "drug_name" to it.drug, "slot" to it.slot, "dose" to it.dose, "time" to it.time) }))
                }))
        }
        be.on("GET", "/api/checkins/calendar") { r ->
            val u = r.target()
            val m = try { YearMonth.parse(r.need("month", "月份")) } catch (e: Fail) { throw e } catch (e: Exception) { fail(400, "月份格式不对，如 2026-08") }
            obj("month" to m.toString(), "days" to arr((1..m.lengthOfMonth()).map { m.atDay(it) }.filter { !it.isAfter(LocalDate.now()) }.map { day ->
                val (exp, done) = progress(u.id, day); obj("date" to day.toString(), "expected" to exp, "done" to done)
            }))
        }
        be.on("POST", "/api/nudge") { r ->
            val e = be.access(r.user, r.need("to_user_id", "要提醒的人"))
            if (e.id == r.user.id) fail(400, "不能提醒自己")
            val (total, done) = progress(e.id, LocalDate.now())
            nudges += obj("from_id" to r.user.id, "from_name" to r.user.name, "to_user_id" to e.id, "at" to stamp())
            obj("ok" to true, "message" to "已提醒${e.name}（今天已吃 $done/$total）")
        }
        be.on("POST", "/api/praise") { r ->
            val e = be.access(r.user, r.need("elder_id", "老人"))
            val p = obj("id" to be.nextId(), "from_id" to r.user.id, "from_name" to r.user.name, "elder_id" to e.id,
                "message" to r.need("message", "鼓励的话"), "at" to stamp())
            praise += p
            obj("praise" to p)
        }
    }
}
