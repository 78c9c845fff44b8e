/*
 * Sends an encouragement message for an elder, then closes the dialog and reports the outcome in a
 * long toast.
 */
package cn.elberen.app.ui

import android.content.Context
import android.widget.Toast
import cn.elberen.app.apiPost
import org.json.JSONObject

/** 发一句鼓励。POST /api/praise {elder_id, message}，完成后关闭对话框并 Toast 结果。
 *  ctx 由调用方透传。 */
suspend fun submitPraise(elderId: String, msg: String, onDismiss: () -> Unit, ctx: Context) {
    val body = JSONObject().put("elder_id", elderId).put("message", msg)
    val r = apiPost("/api/praise", body)
    // The dialog closes on success and failure alike, before the toast appears.
    onDismiss()
    Toast.makeText(ctx, if (r.ok) "已送上鼓励，TA 打开药安心就能看到" else r.err, Toast.LENGTH_LONG).show()
}
