/*
 * Holds one daily reminder and converts it to and from a JSONObject, so a store can persist it and
 * the receiver can rebuild it later. fromJson fills in defaults, so a partial record still gives a
 * usable item.
 */
package cn.elberen.app

import org.json.JSONArray
import org.json.JSONObject

/** One reminder = "who should be looking at which drugs, at what time each day".
 *  We carry a snapshot of the named drugs so the pop-up can say WHAT to take
 *  instead of an opaque "有药要吃". */
data class ReminderItem(
    val key: String,            // stable id
    val name: String,           // who
    val slot: String,           // time slot of the dose
    val time: String,           // "HH:mm" daily trigger
    val enabled: Boolean,
    val drugs: List<String>,    // snapshot of the named plan (display only)
    val cardIds: List<String> = emptyList(), // 吃药卡 ids to check in on 我吃了
    ) {
    /**
     * Reads the part before the colon, so "08:30" gives 8; a non-numeric hour falls back to 8,
     * which matches the default time.
     */
    val hour: Int get() = time.substringBefore(':').toIntOrNull() ?: 8
    /**
     * Reads the part after the colon, so "08:30" gives 30; a non-numeric minute falls back to 0.
     */
    val minute: Int get() = time.substringAfter(':').toIntOrNull() ?: 0

    /**
     * Writes the lists under "drugs" and "card_ids", the same keys fromJson reads back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("key", key).put("name", name).put("slot", slot).put("time", time)
        .put("enabled", enabled).put("drugs", JSONArray(drugs))
        .put("card_ids", JSONArray(cardIds))

    companion object {
        fun fromJson(o: JSONObject): ReminderItem {
            // A missing array becomes empty, and blank entries are dropped.
            val a = o.optJSONArray("drugs") ?: JSONArray()
            val drugs = (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            val cid = o.optJSONArray("card_ids") ?: JSONArray()
            val cardIds = (0 until cid.length()).map { cid.optString(it) }.filter { it.isNotBlank() }
            // A missing name becomes 家人, a missing time becomes 08:00, and a missing enabled
            // becomes true; a missing key or slot becomes an empty string.
            return ReminderItem(
                key = o.optString("key"),
                name = o.optString("name").ifBlank { "家人" },
                slot = o.optString("slot"),
                time = o.optString("time").ifBlank { "08:00" },
                enabled = o.optBoolean("enabled", true),
                drugs = drugs, cardIds = cardIds,
            )
        }
    }
}
