/*
 * Renders the scrollable body of a medicine detail dialog from the JSON record c. It shows the
 * drug name, a subtitle, the doctor's advice, label/value rows, an editable disease tag and a
 * read-aloud button. Managers also get reminder, remaining-amount and delete actions. The disease
 * tag editor is a nested AlertDialog that is open while pendingState holds text; both its buttons
 * receive that state. Remaining-amount editing and deletion only set the caller-owned flags
 * showEditRemain and showDelete.
 */
package cn.elberen.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.Tts
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun MedDialogBody(
    c: JSONObject,
    canManage: Boolean,
    tts: Tts?,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    showEditRemain: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
        T(c.optString("drug_name"), 22.sp, YaxColor.ink, bold = true)
        // Blank parts are dropped before joining with a middle dot, so a spec of "10mg" with no
        // trade name gives just "10mg". If both are blank, the subtitle line is omitted.
        val sub = listOf(c.optString("trade_name"), c.optString("spec"))
            .filter { it.isNotBlank() }.joinToString(" · ")
        if (sub.isNotBlank()) T(sub, 14.sp, YaxColor.ink2)
        val advice = c.optString("doctor_advice")
        if (advice.isNotBlank()) T("医生医嘱：${c.optString("doctor_advice")}", 15.sp, YaxColor.red, bold = true, modifier = Modifier.padding(top = 10.dp))
        YaxDivider(Modifier.padding(vertical = 10.dp))
        // Label/value line; skipped entirely when the value is blank
        @Composable
        fun infoRow(label: String, value: String) {
            if (value.isBlank()) return
            Row(Modifier.padding(top = 5.dp)) {
                T(label, 15.sp, YaxColor.ink2, modifier = Modifier.width(92.dp))
                T(value, 15.sp, YaxColor.ink, bold = true, modifier = Modifier.weight(1f))
            }
        }
        infoRow("一次吃多少", c.optString("dosage_per_time"))
        infoRow("一天吃几次", c.optString("times_per_day"))
        infoRow("饭前/饭后", c.optString("timing"))
        val slots = c.optString("schedule_slots")
        // The stored slot text is flattened by stripping brackets and quotes and turning commas
        // into 、, so ["早","晚"] shows as 早、晚.
        if (slots.isNotBlank()) infoRow("服药时段", slots.replace("[", "").replace("]", "").replace("\"", "").replace(",", "、"))
        infoRow("治什么病", c.optString("indication"))
        infoRow("禁忌提醒", c.optString("warning"))
        infoRow("有效期至", c.optString("expiry_date"))
        // The default of -1 hides the row when remaining_doses is missing, while 0 still shows as
        // 0次.
        val remain = c.optInt("remaining_doses", -1)
        if (remain >= 0) infoRow("约还能吃", "${remain}次")
        // A non-null pendingCondition means the tag editor is open, and its value is the text the
        // editor starts with. condition is seeded from c on first composition and then kept as
        // local state.
        val pendingState = remember { mutableStateOf<String?>(null) }; var pendingCondition by pendingState
        val conditionState = remember { mutableStateOf(c.optString("condition")) }; var condition by conditionState
        // Non-managers can see the tag, but tapping it does nothing.
        Row(Modifier.padding(top = 5.dp).tap { if (canManage) pendingCondition = condition }) {
            T("疾病标签", 15.sp, YaxColor.ink2, modifier = Modifier.width(92.dp))
            T(
                condition.ifBlank { "未设置（点这里设一个，如 高血压）" }, 15.sp,
                if (condition.isBlank()) YaxColor.ink3 else YaxColor.brandDark, bold = true,
                modifier = Modifier.weight(1f),
            )
        }
        pendingCondition?.let { cur ->
            val txt = remember { mutableStateOf(cur) }
            // Dismissing by tapping outside only clears pendingCondition, which closes the dialog
            // and leaves condition unchanged.
            AlertDialog(
                onDismissRequest = { pendingCondition = null },
                confirmButton = { MedDialogApplyButton(scope, c, onChanged, txt, conditionState, pendingState).Content() },
                dismissButton = { MedDialogCancelButton(pendingState).Content() },
                title = diseaseTitle,
                text = {
                    Column {
                        T("填这张药对应的病（如 高血压），留空清除", 14.sp, YaxColor.ink2)
                        MedDialogConditionInput(txt).Content()
                    }
                },
            )
        }
        Box(Modifier.height(16.dp))
        // A null tts makes speaking false, and the safe call below turns the button into a no-op.
        val speaking = tts?.speaking?.value == true
        PrimaryButton(if (speaking) "停止朗读" else "读给我听", { tts?.toggle(medSpeech(c)) }, fontSize = 17.sp)
        if (canManage) {
            Box(Modifier.height(10.dp))
            val showRemind = remember { mutableStateOf(false) }
            GhostButton("提醒设置（这个药单独设时间）", { showRemind.value = true }, fontSize = 14.sp)
            // The dialog's close callback resets showRemind, which removes it from composition.
            if (showRemind.value) CardReminderDialog(c) { showRemind.value = false }
            Box(Modifier.height(10.dp))
            Row {
                Box(Modifier.weight(1f)) {
                    // This only raises the caller's flag, and the caller decides what dialog to
                    // show.
                    GhostButton("改余量", { showEditRemain.value = true }, fontSize = 14.sp)
                }
                Box(Modifier.width(10.dp))
                Box(Modifier.weight(1f)) {
                    GhostButton("删除", { showDelete.value = true }, fontSize = 14.sp, color = YaxColor.red)
                }
            }
        }
    }
}
