/*
 * Holds the current token and user in memory and mirrors them to the "yax_session" preferences.
 * load restores them at startup, save records a login, and clear undoes everything, including
 * reminder alarms.
 */
package cn.elberen.app

import android.content.Context
import org.json.JSONObject

/** 登录会话持久化（token + 用户信息）。 */
object Session {
    data class User(val id: String, val name: String, val role: String, val phone: String, val bindCode: String)

    var user: User? = null
        private set
    /**
     * Both values are required, so a restored token without a user still counts as logged out.
     */
    val loggedIn: Boolean get() = Api.token != null && user != null

    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences("yax_session", Context.MODE_PRIVATE)
        val t = p.getString("token", null)
        val id = p.getString("id", null)
        // If the token or id is blank, nothing is assigned and any earlier in-memory values stay.
        if (!t.isNullOrBlank() && !id.isNullOrBlank()) {
            Api.token = t
            user = User(
                id = id,
                name = p.getString("name", "") ?: "",
                role = p.getString("role", "") ?: "",
                phone = p.getString("phone", "") ?: "",
                bindCode = p.getString("bind_code", "") ?: ""
            )
        }
    }

    fun save(ctx: Context, token: String, u: JSONObject) {
        Api.token = token
        // optString gives "" for missing fields. A response without an id is therefore saved with
        // a blank id, which load later refuses to restore.
        val usr = User(
            id = u.optString("id"),
            name = u.optString("name"),
            role = u.optString("role"),
            phone = u.optString("phone"),
            bindCode = u.optString("bind_code")
        )
        user = usr
        ctx.getSharedPreferences("yax_session", Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .putString("id", usr.id)
            .putString("name", usr.name)
            .putString("role", usr.role)
            .putString("phone", usr.phone)
            .putString("bind_code", usr.bindCode)
            .apply()
        PageCache.invalidate()
    }

    fun clear(ctx: Context) {
        Api.token = null
        user = null
        ctx.getSharedPreferences("yax_session", Context.MODE_PRIVATE).edit().clear().apply()
        PageCache.invalidate()
        // 登出时清空全部闹钟与本地提醒时间表
        val store = ReminderStore(ctx)
        val sched = ReminderScheduler(ctx)
        store.all().keys.forEach { sched.cancel(it) }
        store.clear()
    }
}
