/*
 * Binds a phone number to the signed-in account using the values held in two Compose text states,
 * then re-saves the session before reloading.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * POST /api/auth/bind-phone { phone, sms_code }
 * 成功 Toast「绑定成功！」→ 拉 GET /api/auth/me → 保存用户并 reload；失败 Toast 错误信息。
 */
internal suspend fun bindPhone(
    ctx: Context,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
    reload: () -> Unit,
) {
    // Trimmed so surrounding spaces are not sent.
    val phone = phoneState.value.trim()
    val code = codeState.value.trim()
    val res = apiPost("/api/auth/bind-phone", JSONObject().put("phone", phone).put("sms_code", code))
    if (res.ok) {
        Toast.makeText(ctx, "绑定成功！", Toast.LENGTH_LONG).show()
        // 刷新用户数据再重建
        val me = apiGet("/api/auth/me")
        val user = me.data.optJSONObject("user")
        // The session is re-saved only if the response has a user; reload runs regardless.
        if (user != null) Session.save(ctx, Api.token ?: "", user)
        reload()
    } else {
        Toast.makeText(ctx, res.err, Toast.LENGTH_LONG).show()
    }
}
