/*
 * Keeps reminder items as one JSON object string in private shared preferences, each item stored
 * under its own key. Every read parses the whole string into a fresh insertion-ordered map, and
 * every write replaces the string. As a result, merge, get and later reads all see the last save.
 */
package cn.elberen.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** 本地提醒时间表。 */
class ReminderStore(context: Context) {
    private val prefs = context.getSharedPreferences("yax_reminders", Context.MODE_PRIVATE)

    fun all(): MutableMap<String, ReminderItem> {
        // The fallback covers a null result, so an empty store parses as an empty map.
        val json = prefs.getString("items", "{}") ?: "{}"
        val out = LinkedHashMap<String, ReminderItem>()
        // Any parse failure is swallowed, so a corrupt string reads as a partial or empty map
        // instead of throwing. Entries read before the failure are kept.
        try {
            val obj = JSONObject(json)
            obj.keys().forEach { k -> out[k] = ReminderItem.fromJson(obj.getJSONObject(k)) }
        } catch (_: Exception) {}
        return out
    }

    fun merge(items: List<ReminderItem>) {
        val map = all()
        for (it in items) {
            if (it.key.isBlank()) continue
            // Disabled items delete their key instead of being stored. For example, merging a
            // disabled "42:noon" removes an existing "42:noon".
            if (it.enabled) map[it.key] = it else map.remove(it.key)
        }
        save(map)
    }

    fun save(map: Map<String, ReminderItem>) {
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k, v.toJson()) }
        prefs.edit().putString("items", obj.toString()).apply()
    }

    fun get(key: String): ReminderItem? = all()[key]

    fun clear() {
        prefs.edit().remove("items").apply()
    }

    companion object {
        /**
         * This throws if json is not an object. A missing "items" array gives an empty list.
         */
        fun parseItems(json: String): List<ReminderItem> {
            val root = JSONObject(json)
            val arr = root.optJSONArray("items") ?: JSONArray()
            return (0 until arr.length()).map { ReminderItem.fromJson(arr.getJSONObject(it)) }
        }
    }
}
