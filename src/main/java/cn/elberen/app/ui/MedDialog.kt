/*
 * Shows the dialog for one medicine card, along with the helpers that card screens share.
 * MedDialog keeps two remembered flags, showEditRemain and showDelete, and passes them to
 * MedDialogSurface. When either becomes true, MedDialog itself composes the matching AlertDialog
 * beside the main Dialog, and its confirm action runs on the remembered coroutine scope. toast
 * writes through a file-level application Context that MedDialog stores on every composition, so
 * toasts are dropped until a MedDialog has been shown. CardReminderDialog loads a card's reminder
 * rows, edits times and switches only in local state, and on save PUTs the whole list before
 * calling ReminderSync.run.
 */
package cn.elberen.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.elberen.app.ReminderSync
import cn.elberen.app.Tts
import cn.elberen.app.apiGet
import cn.elberen.app.apiPatch
import cn.elberen.app.apiPut
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 药卡对话框：详情、朗读；可管理时还有疾病标签、改余量、删除、单独设提醒时间。 */
@Composable
fun MedDialog(c: JSONObject, canManage: Boolean, tts: Tts, onChanged: () -> Unit, onDismiss: () -> Unit) {
    // The application Context is stored, not the Activity, and each composition overwrites it.
    toastCtx = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val showEditRemain = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    Dialog(onDismiss) { MedDialogSurface(c, canManage, tts, scope, onChanged, showEditRemain, showDelete).Content() }
    if (showEditRemain.value) {
        // Computed once when the edit dialog appears. A missing remaining_doses reads as the
        // default -1, and any negative value gives an empty field; 30 gives "30". Closing the
        // dialog takes this block out of composition, so reopening reads c again.
        val remainText = remember { mutableStateOf(c.optInt("remaining_doses", -1).takeIf { it >= 0 }?.toString() ?: "") }
        AlertDialog(
            onDismissRequest = { showEditRemain.value = false },
            confirmButton = { TextButton({ scope.launch { MedDialogRemainSave(c, onChanged, onDismiss, remainText, showEditRemain)() } }, content = remainSaveLabel) },
            dismissButton = { TextButton({ showEditRemain.value = false }, content = remainCancelLabel) },
            title = remainTitle,
            text = { YaxInput(remainText.value, { remainText.value = it }, "如：30", number = true) },
        )
    }
    // Asks for confirmation before the delete, which runs in the coroutine the same way as the
    // remaining-dose save.
    if (showDelete.value) AlertDialog(
        onDismissRequest = { showDelete.value = false },
        confirmButton = { TextButton({ scope.launch { MedDialogDelete(c, onChanged, onDismiss, showDelete)() } }, content = deleteCardLabel) },
        dismissButton = { TextButton({ showDelete.value = false }, content = deleteCardKeepLabel) },
        title = deleteCardTitle,
    )
}

/** PATCH 药卡的部分字段，成功返回 true。 */
internal suspend fun saveMedCard(id: String, body: JSONObject): Boolean = apiPatch("/api/cards/$id", body).ok

// toast 用的 ApplicationContext，药卡对话框打开时记下
@SuppressLint("StaticFieldLeak")
private var toastCtx: Context? = null

internal fun toast(msg: String) {
    // With no stored context the message is dropped without error.
    toastCtx?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
}

/** 药卡朗读的内容：药名、怎么吃、什么时候吃、医嘱和禁忌。 */
internal fun medSpeech(c: JSONObject): String {
    // Reads schedule_slots as JSON array text and strips the brackets and quotes, with commas
    // turned into 、. For example ["早","晚"] becomes 早、晚.
    val slots = c.optString("schedule_slots").replace("[", "").replace("]", "").replace("\"", "").replace(",", "、")
    // Blank parts are dropped before joining with 。 and one final 。 is added. So a drug name plus
    // a dose of 1片 reads "name。一次吃1片。", and a card with every field blank reads just "。".
    return listOf(
        c.optString("drug_name"),
        c.optString("dosage_per_time").let { if (it.isBlank()) "" else "一次吃$it" },
        c.optString("times_per_day").let { if (it.isBlank()) "" else "一天$it" },
        c.optString("timing"),
        if (slots.isBlank()) "" else "${slots}吃",
        c.optString("doctor_advice").let { if (it.isBlank()) "" else "医生医嘱：$it" },
        c.optString("warning").let { if (it.isBlank()) "" else "注意：$it" },
    ).filter { it.isNotBlank() }.joinToString("。") + "。"
}

/** 这张药单独的提醒时间：GET/PUT /api/cards/{id}/reminders，存好后重新同步本机闹钟。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CardReminderDialog(c: JSONObject, onDismiss: () -> Unit) {
    // The composition's Context, not the application one, is what ReminderSync.run receives after
    // a save.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A snapshot list, so replacing an element or adding one recomposes the rows.
    val rows = remember { mutableStateListOf<RemRow>() }
    // 正在选时间的行号；rows.size 表示新加一行
    val picking = remember { mutableStateOf<Int?>(null) }
    // Runs once per dialog. A failed request or a missing times array yields no rows. enabled
    // accepts a boolean, or falls back to an int where 1 means on, so 0 reads as off and a missing
    // value reads as on.
    LaunchedEffect(Unit) {
        val r = apiGet("/api/cards/${c.optString("id")}/reminders")
        val arr = r.data.optJSONArray("times") ?: JSONArray()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { rows.add(RemRow(it.optString("slot"), it.optString("time"), it.optBoolean("enabled", it.optInt("enabled", 1) == 1))) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ scope.launch {
            val times = JSONArray()
            // Sends every row, enabled or not, with enabled written as 1 or 0.
            rows.forEach { times.put(JSONObject().put("slot", it.slot).put("time", it.time).put("enabled", if (it.enabled) 1 else 0)) }
            val r = apiPut("/api/cards/${c.optString("id")}/reminders", JSONObject().put("times", times))
            // On success, the reminders are resynced and the dialog closes. On failure, the error
            // is toasted and the dialog stays open with the edits intact.
            if (r.ok) { ReminderSync.run(ctx); onDismiss() } else toast(r.err)
        } }, content = reminderSaveLabel) },
        dismissButton = { TextButton(onDismiss, content = reminderCancelLabel) },
        title = { T("提醒时间", 17.sp, YaxColor.ink, true) },
        text = {
            Column {
                rows.forEachIndexed { i, r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        T(r.slot, 16.sp, YaxColor.ink2, modifier = Modifier.weight(1f))
                        // Tapping the time opens the picker for this row's index.
                        Row(Modifier.tap { picking.value = i }) { RemTimeLabel(r) }
                        // The row is replaced with a copy instead of being changed in place, so
                        // the snapshot list registers the change.
                        Switch(r.enabled, { rows[i] = r.copy(enabled = it) })
                    }
                }
                // 新加的时间用还没有的时段（早、中、晚、睡前）
                val free = listOf("早", "中", "晚", "睡前").firstOrNull { s -> rows.none { it.slot == s } }
                // Passing rows.size as the index means "new row". Once all four slots are used,
                // free is null and this entry is hidden, so the picker's first() call always finds
                // a slot.
                if (free != null) Row(Modifier.tap { picking.value = rows.size }) { addTimeLabel() }
            }
        },
    )
    // An index below rows.size edits that row, and rows.size adds a new one.
    picking.value?.let { i ->
        val cur = rows.getOrNull(i)?.time?.split(":")
        // The picker starts from the row's "HH:mm" time, in 24-hour mode. A new row, or a part
        // that cannot be parsed, falls back to 8 for the hour and 0 for the minute.
        val state = rememberTimePickerState(cur?.getOrNull(0)?.toIntOrNull() ?: 8, cur?.getOrNull(1)?.toIntOrNull() ?: 0, true)
        AlertDialog(
            onDismissRequest = { picking.value = null },
            confirmButton = { TextButton({
                // Zero-padded, so 7 hours and 5 minutes is stored as "07:05".
                val time = "%02d:%02d".format(state.hour, state.minute)
                if (i < rows.size) rows[i] = rows[i].copy(time = time)
                else rows.add(RemRow(listOf("早", "中", "晚", "睡前").first { s -> rows.none { it.slot == s } }, time, true))
                picking.value = null
            }, content = timePickConfirmLabel) },
            dismissButton = { TextButton({ picking.value = null }, content = timePickCancelLabel) },
            title = timePickTitle,
            text = { TimePicker(state, Modifier.padding(top = 8.dp)) },
        )
    }
}
