/*
 * Posts the question to /api/ask, adding elder_id only when non-blank, clears the thinking flag
 * whatever the outcome, then appends either the answer or the error text as a reply message.
 */
package cn.elberen.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONObject

// 提问网络请求：成功写入答复（长辈模式下语音播报），失败写入错误信息
internal suspend fun askRequest(
    q: String,
    elderId: String,
    msgs: SnapshotStateList<ChatMsg>,
    isElder: Boolean,
    tts: Tts,
    thinking: MutableState<Boolean>,
) {
    val b = JSONObject().put("question", q)
    if (elderId.isNotBlank()) b.put("elder_id", elderId)
    val res = apiPost("/api/ask", b)
    thinking.value = false
    if (res.ok) {
        // A blank or missing answer falls back to a fixed reply, so this branch never adds an
        // empty bubble.
        val ans = res.data.optString("answer").ifBlank { "这个问题我答不上来，请问医生。" }
        msgs += ChatMsg(null, ans)
        if (isElder) tts.speak(ans)
    } else {
        msgs += ChatMsg(null, res.err)
    }
}
