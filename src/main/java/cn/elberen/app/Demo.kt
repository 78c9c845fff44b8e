/*
 * Switches the signed-in Session between two stored snapshots, demo_elder and demo_family, kept in
 * the yax_session preferences, matching snapshots by the user id inside each.
 */
package cn.elberen.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** 体验模式:在长辈/家属两个会话快照间切换,无需重新登录。 */
object Demo {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("yax_session", Context.MODE_PRIVATE)

    // 已登录且当前用户与任一角色快照匹配时才处于体验模式。
    fun active(ctx: Context): Boolean {
        val p = prefs(ctx)
        val u = Session.user ?: return false
        val ns = p.getString("demo_elder", null)
        val ms = p.getString("demo_family", null)
        // With neither snapshot stored, demo mode is off even for a signed-in user.
        if (ns.isNullOrBlank() && ms.isNullOrBlank()) return false
        return idOf(ns) == u.id || idOf(ms) == u.id
    }

    private fun idOf(json: String?): String {
        if (json.isNullOrBlank()) return ""
        // Missing, malformed or user-less JSON yields an empty string instead of throwing.
        return try { JSONObject(json).optJSONObject("user")?.optString("id") ?: "" }
        catch (_: Exception) { "" }
    }

    /** 切到另一角色,返回 "elder"/"family";未登录或快照缺失、无效时返回 null。 */
    fun switchPerspective(ctx: Context): String? {
        val p = prefs(ctx)
        val u = Session.user ?: return null
        val ns = p.getString("demo_elder", null); val ms = p.getString("demo_family", null)
        // The elder snapshot's user switches to family; any other user, whether matching family or
        // neither, switches to elder.
        val target = if (idOf(ns) == u.id) ms else ns
        if (target.isNullOrBlank()) return null
        val o = try { JSONObject(target) } catch (_: Exception) { return null }
        val user = o.optJSONObject("user") ?: return null
        val token = o.optString("token")
        Session.save(ctx, token, user)
        // Any role other than elder, including an absent one, reports family.
        return if (user.optString("role") == "elder") "elder" else "family"
    }

    /** 退出体验:清除会话。 */
    fun exit(ctx: Context) = Session.clear(ctx)
}
