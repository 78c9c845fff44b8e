/*
 * Sends every base64 photo as one JPEG image entry to the recognize endpoint. A readable result is
 * stored in PendingRec and the confirm route for this elder opens; otherwise a toast shows the
 * server's reject reason, a fallback hint, or the request error.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject

/** 把拍到的照片发给后端识别药物,成功后把识别结果写入 PendingRec 并跳到确认页。 */
internal suspend fun addMedPhotoRecognition(
    photos: SnapshotStateList<String>,
    ctx: Context,
    onNav: (String) -> Unit,
    elderId: String,
    elderName: String,
    recognizing: MutableState<Boolean>,
) {
    val imagesJson = JSONArray()
    for (b64 in photos) imagesJson.put(JSONObject().put("data", b64).put("mime", "image/jpeg"))
    val body = JSONObject().put("images", imagesJson)
    val res = apiPost("/api/recognize", body)
    // The busy flag is cleared before branching, so it resets on success, rejection and failure
    // alike.
    recognizing.value = false
    if (res.ok) {
        if (res.data.optBoolean("readable")) {
            PendingRec.rec = res.data.optJSONObject("recognition") ?: JSONObject()
            onNav("confirm/$elderId/$elderName")
        } else {
            val reason = res.data.optString("reject_reason")
            Toast.makeText(ctx, reason.ifBlank { "照片看不清，换亮一点的地方再试" }, Toast.LENGTH_LONG).show()
        }
    } else {
        Toast.makeText(ctx, res.err + "（可重试）", Toast.LENGTH_LONG).show()
    }
}
