/*
 * Fetches the reminder list and then today's schedule, nesting the second call so that both
 * responses are in hand together. An error on either call silently ends the sync. apply then turns
 * the responses into items, rewrites this user's part of the local store and reschedules from it.
 */
package cn.elberen.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 拉 /api/reminders 与 /api/today → 本地时间表 → 全量调度 */
object ReminderSync {

    fun run(ctx: Context) {
        if (!Session.loggedIn) return
        Api.get("/api/reminders", object : Api.Cb {
            override fun onOk(rem: JSONObject) {
                Api.get("/api/today", object : Api.Cb {
                    override fun onOk(today: JSONObject) {
                        // A missing "reminders" array is treated as empty, so apply will remove
                        // every stored entry for this user.
                        apply(ctx, rem.optJSONArray("reminders") ?: JSONArray(), today)
                    }
                    override fun onErr(msg: String, code: Int) {}
                })
            }
            override fun onErr(msg: String, code: Int) {}
        })
    }

    fun apply(ctx: Context, reminders: JSONArray, today: JSONObject) {
        val user = Session.user ?: return
        // These map each slot to its drug names and card ids, in the order first seen in the
        // schedule. Duplicates are kept.
        val drugsBySlot = LinkedHashMap<String, MutableList<String>>()
        val cardIdsBySlot = LinkedHashMap<String, MutableList<String>>()
        val sched = today.optJSONArray("schedule") ?: JSONArray()
        for (i in 0 until sched.length()) {
            val s = sched.optJSONObject(i) ?: continue
            val slot = s.optString("slot")
            val items = s.optJSONArray("items") ?: continue
            for (j in 0 until items.length()) {
                val it = items.optJSONObject(j) ?: continue
                val name = it.optString("drug_name")
                // Names and card ids are filtered separately. An item with a card_id but a blank
                // drug_name adds only to cardIdsBySlot, so the two lists for a slot can differ in
                // length.
                if (name.isNotBlank()) drugsBySlot.getOrPut(slot) { mutableListOf() }.add(name)
                val cid = it.optString("card_id")
                if (cid.isNotBlank()) cardIdsBySlot.getOrPut(slot) { mutableListOf() }.add(cid)
            }
        }

        val items = ArrayList<ReminderItem>()
        for (i in 0 until reminders.length()) {
            val r = reminders.optJSONObject(i) ?: continue
            val slot = r.optString("slot")
            // The key combines user id and slot, e.g. "42:noon", and the "42:" prefix is what the
            // removal below matches. A missing slot gives "42:".
            val key = "${user.id}:$slot"
            val label = user.name
            // A blank time falls back to "08:00". An absent enabled counts as 1, and any other
            // value disables the item, so merge drops it.
            val time = r.optString("time").ifBlank { "08:00" }
            val enabled = r.optInt("enabled", 1) == 1
            items.add(ReminderItem(
                key,
                label,
                slot,
                time,
                enabled,
                drugsBySlot[slot] ?: ArrayList(),
                cardIdsBySlot[slot] ?: ArrayList(),
            ))
        }

        val store = ReminderStore(ctx)
        val all = store.all()
        // Drops every entry of this user first, so slots the server no longer returns disappear;
        // their alarms are cancelled here, as rescheduleAll only sees what stays in the store.
        // Other users' entries are kept.
        val remove = all.keys.filter { it.startsWith("${user.id}:") }
        for (k in remove) { ReminderScheduler(ctx).cancel(k); all.remove(k) }
        // The store is saved before merge because merge rereads it through all() and must start
        // from the pruned map. Rescheduling then reads the merged result.
        store.save(all)
        store.merge(items)
        ReminderScheduler(ctx).rescheduleAll()
    }
}
