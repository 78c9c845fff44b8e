/*
 * Posts the trimmed bind code and chosen relation to the family bind endpoint. On success it shows
 * a toast and calls onDone; otherwise it puts the error into err for the UI.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun bindElderByCode(
    ctx: Context,
    onDone: () -> Unit,
    bindCode: MutableState<String>,
    relation: MutableState<String>,
    err: MutableState<String?>,
) {
    val body = JSONObject().put("bind_code", bindCode.value.trim()).put("relation", relation.value)
    val r = apiPost("/api/family/bind", body)
    if (r.ok) {
        // If the response has no elder object or name, the toast shows an empty name instead of
        // null.
        Toast.makeText(ctx, "已绑定 ${r.data.optJSONObject("elder")?.optString("name").orEmpty()}", Toast.LENGTH_LONG)
            .show()
        onDone()
    } else err.value = r.err
}
