/*
 * Posts the user's phone with purpose delete, then shows a short toast: a fixed message on
 * success, otherwise the server's error text.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

// 向当前用户手机号发送注销验证码。
class SendDeleteCodeRequest(
    private val me: Session.User,
    private val ctx: Context,
) {
    suspend fun run() {
        val r = apiPost("/api/auth/send-code", JSONObject().put("phone", me.phone).put("purpose", "delete"))
        Toast.makeText(ctx, if (r.ok) "验证码已发送" else r.err, Toast.LENGTH_SHORT).show()
    }
}
