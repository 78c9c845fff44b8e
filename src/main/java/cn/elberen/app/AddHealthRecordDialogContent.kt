/*
 * Renders the save button for a health-record dialog whose fields live in caller-owned
 * MutableState holders. A click validates title, date and content, then posts a JSON body through
 * apiPost. On success it shows a toast and hands pendingMeds to onDone; on failure it writes the
 * error into err. The saving flag blocks re-entry while a request runs and switches the label.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 保存诊疗记录；visit_date validated as YYYY-MM-DD */
@Composable
internal fun AddHealthRecordDialogContent(
    scope: CoroutineScope,
    elderId: String,
    ctx: Context,
    onDone: (JSONArray?) -> Unit,
    saving: MutableState<Boolean>,
    title: MutableState<String>,
    err: MutableState<String>,
    visitDate: MutableState<String>,
    content: MutableState<String>,
    kind: MutableState<String>,
    hospital: MutableState<String>,
    pendingMeds: MutableState<JSONArray?>,
) {
    TextButton(
        onClick = remember(scope, elderId, ctx, onDone) {
            onClick@{
                // Ignores taps while a save is pending, so a double tap sends one request.
                if (saving.value) return@onClick
                if (title.value.isBlank()) {
                    err.value = "请写一句标题"
                    return@onClick
                }
                // Checks shape only: "2026-13-99" passes and "2026-8-20" fails; the value is
                // untrimmed here, so a trailing space fails even though the body trims it.
                if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(visitDate.value)) {
                    err.value = "日期格式不对，如 2026-08-20"
                    return@onClick
                }
                if (content.value.isBlank()) {
                    err.value = "请填写具体内容"
                    return@onClick
                }
                // Set before launching, so a click arriving before the coroutine runs is rejected.
                saving.value = true
                scope.launch {
                    val body = JSONObject()
                        .put("elder_id", elderId)
                        .put("kind", kind.value)
                        .put("title", title.value.trim())
                        .put("content", content.value.trim())
                        .put("visit_date", visitDate.value.trim())
                        .put("hospital", hospital.value.trim())
                    val r = apiPost("/api/health-records", body)
                    // Cleared on both success and failure, before branching.
                    saving.value = false
                    if (r.ok) {
                        Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
                        // May be null; onDone receives it unchanged.
                        val meds = pendingMeds.value
                        onDone(meds)
                    } else err.value = r.err
                }
            }
        },
        content = {
            T(
                if (saving.value) "保存中…" else "保存",
                fontSize = 15.sp,
                color = YaxColor.brandDark,
                bold = true,
            )
        },
    )
}
