/*
 * Requests an SMS code for binding the phone held in a Compose text state, and toasts the outcome.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * POST /api/auth/send-code { phone, purpose:'bind' }
 * 成功 Toast「验证码已发送」，失败 Toast 错误信息
 */
internal suspend fun sendBindCode(ctx: Context, phoneState: MutableState<String>) {
    val phone = phoneState.value.trim()
    val res = apiPost(
        "/api/auth/send-code",
        JSONObject().put("phone", phone).put("purpose", "bind"),
    )
    // On failure, the error text from the response is shown as is.
    val msg = if (res.ok) "验证码已发送" else res.err
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
