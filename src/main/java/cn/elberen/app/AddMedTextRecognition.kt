/*
 * Posts the trimmed text to the text-recognition endpoint; a readable result goes into PendingRec
 * and opens the confirm route, otherwise a toast shows the reject reason, a fallback hint or the
 * error.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** 文字录入:把文字发后端识别,结果写入 PendingRec 后跳转确认页。 */
internal suspend fun addMedTextRecognition(
    ctx: Context,
    onNav: (String) -> Unit,
    elderId: String,
    elderName: String,
    text: MutableState<String>,
    parsing: MutableState<Boolean>,
) {
    val body = JSONObject().put("text", text.value.trim())
    val res = apiPost("/api/recognize-text", body)
    parsing.value = false
    if (res.ok) {
        if (res.data.optBoolean("readable")) {
            // A missing recognition object becomes an empty JSONObject, so PendingRec never
            // receives null from this path.
            PendingRec.rec = res.data.optJSONObject("recognition") ?: JSONObject()
            onNav("confirm/$elderId/$elderName")
        } else {
            val reason = res.data.optString("reject_reason")
            Toast.makeText(ctx, reason.ifBlank { "没看明白，请把药名写清楚再试" }, Toast.LENGTH_LONG).show()
        }
    } else {
        Toast.makeText(ctx, res.err, Toast.LENGTH_LONG).show()
    }
}
