/*
 * Renders an elder's health screen with two tabs: one shows measurement logs with a trend card, an
 * entry form and a recent-records list, and the other delegates to HealthRecordsSection. The
 * selected type and the logsTick counter together key a LaunchedEffect that fetches the last 90
 * days of logs into shared state, and the trend card and the list read that state. Saving and
 * deleting run in coroutines that receive logsTick. The list picks a row into deleteTarget, which
 * opens the confirmation dialog at the bottom.
 */
package cn.elberen.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.HomeHeader
import cn.elberen.app.ui.ChipBtn
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.SectionTitle
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxCard
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxInput
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each triple is key, label and unit. The key is sent as the type query parameter and compared in
 * fmtValue. The chip row ignores the unit.
 */
private val HEALTH_TYPES = listOf(
    Triple("bp", "血压", "mmHg"),
    Triple("sugar", "血糖", "mmol/L"),
    Triple("weight", "体重", "kg"),
)

/**
 * Whole values print without decimals, so 120.0 becomes "120", and others are rounded to one
 * place, so 5.67 becomes "5.7". A missing field comes back from optDouble as NaN, fails the
 * equality test and is formatted.
 */
private fun fmtNum(d: Double): String {
    return if (d == d.toLong().toDouble()) d.toLong().toString()
    else String.format("%.1f", d)
}

/**
 * Only "bp" uses value2. Any type other than "bp" or "sugar" is labelled in kg.
 */
internal fun fmtValue(type: String, rec: JSONObject): String {
    return when (type) {
        "bp" -> "${fmtNum(rec.optDouble("value1"))}/${fmtNum(rec.optDouble("value2"))} mmHg"
        "sugar" -> "${fmtNum(rec.optDouble("value1"))} mmol/L"
        else -> "${fmtNum(rec.optDouble("value1"))} kg"
    }
}

private fun selectType(key: String, type: MutableState<String>) { type.value = key }

/** 健康记录 + 医嘱病历 Tab：切类型看历史、录一笔新的。 */
@Composable
fun HealthScreen(
    elderId: String,
    elderName: String,
    onBack: () -> Unit = {},
    onNav: (String) -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Holds "logs" or "records". It only picks which branch the Column draws, and the fetch effect
    // below runs on either tab.
    val tab = remember { mutableStateOf("logs") } // logs | records
    val type = remember { mutableStateOf("bp") }
    val logs = remember { mutableStateOf<JSONArray?>(null) }
    val logsErr = remember { mutableStateOf<String?>(null) }
    val v1 = remember { mutableStateOf("") }
    val v2 = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<JSONObject?>(null) }
    // Incrementing this restarts the fetch effect with the same type, which is how a save or
    // delete can reload the list.
    val logsTick = remember { mutableIntStateOf(0) } // 变了就重新拉取记录

    // 拉某个类型的健康记录
    LaunchedEffect(type.value, logsTick.intValue) {
        // Clearing first means the previous type's records are not shown while the new request is
        // pending.
        logs.value = null
        // Requests the last 90 days for the selected type only, so switching chips always triggers
        // a new request.
        val res = apiGet("/api/health-logs?elder_id=$elderId&type=${type.value}&days=90")
        if (res.ok) {
            logs.value = res.data.optJSONArray("logs") ?: JSONArray()
            logsErr.value = null
        } else {
            // On failure logs stays null, so the recent-records list is hidden, and only the error
            // is kept.
            logsErr.value = res.err
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(YaxColor.bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 18.dp)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        HomeHeader("${elderName}的健康管理", "血压血糖、医嘱病历，就医时翻出来就能给医生看", onBack)

        // 两个 Tab：健康记录 / 医嘱病历
        Row(Modifier.padding(horizontal = 12.dp, vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f).padding(4.dp), contentAlignment = Alignment.TopStart) { ChipBtn("健康记录", { tab.value = "logs" }, Modifier.fillMaxWidth(), tab.value == "logs") }
            Box(Modifier.weight(1f).padding(4.dp), contentAlignment = Alignment.TopStart) { ChipBtn("医嘱病历", { tab.value = "records" }, Modifier.fillMaxWidth(), tab.value == "records") }
        }

        // The records tab replaces the whole logs UI, including the form. Text typed into v1, v2
        // and note survives the switch because that state lives above.
        if (tab.value == "records") {
            HealthRecordsSection(elderId, elderName, onNav)
        } else {

        // 指标类型切换
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            HEALTH_TYPES.forEach { (key, label, _) ->
                Box(Modifier.weight(1f).padding(4.dp), contentAlignment = Alignment.TopStart) { ChipBtn(label, { selectType(key, type) }, Modifier.fillMaxWidth(), type.value == key) }
            }
        }

        // 趋势曲线
        YaxCard { HealthTrendContent(logs, logsErr, type) }

        // 录入
        YaxCard {
            SectionTitle("记一笔")
            // Blood pressure needs two inputs (systolic and diastolic), and the other types use
            // only v1.
            if (type.value == "bp") {
                Row(verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) { YaxInput(v1.value, { v1.value = it }, "收缩压（高压）", number = true) }
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.weight(1f)) { YaxInput(v2.value, { v2.value = it }, "舒张压（低压）", number = true) }
                }
            } else {
                YaxInput(v1.value, { v1.value = it }, if (type.value == "sugar") "血糖值（mmol/L）" else "体重（kg）", number = true)
            }
            Spacer(Modifier.height(10.dp))
            YaxInput(note.value, { note.value = it }, "备注（可留空，如：早上空腹）")
            Spacer(Modifier.height(12.dp))
            PrimaryButton(
                if (saving.value) "保存中…" else "保存这条记录",
                {
                    // Ignores taps while a save is in flight, on top of the button being disabled.
                    if (saving.value) return@PrimaryButton
                    // The note is optional. For "bp" both fields must be non-blank after trimming,
                    // and for other types only v1.
                    if (v1.value.trim().isEmpty() || (type.value == "bp" && v2.value.trim().isEmpty())) {
                        Toast.makeText(ctx, "请把数值填完整", Toast.LENGTH_SHORT).show(); return@PrimaryButton
                    }
                    // Set before launching so the label and enabled state change at once.
                    // Resetting it is left to saveHealthLog, which receives the state.
                    saving.value = true
                    scope.launch { saveHealthLog(elderId, ctx, type, v1, v2, note, saving, logsTick) }
                },
                fontSize = 16.sp,
                enabled = !saving.value,
            )
        }

        // 最近记录列表
        val arr = logs.value
        if (arr != null && arr.length() > 0) {
            // Drawn only when the fetch returned at least one record. Rows get deleteTarget, and a
            // non-null value opens the dialog below.
            YaxCard { HealthLogList(arr, type, deleteTarget)(this) }
        }

        } // end health-logs branch
    }

    // 删除二次确认
    val target = deleteTarget.value
    // Placed outside the Column, so the dialog depends only on deleteTarget and not on the active
    // tab.
    if (target != null) {
        // Confirm clears the target before launching the delete, so the dialog closes right away.
        // The text shows the first 16 characters of logged_at and formats the value with the
        // currently selected type.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    deleteTarget.value = null
                    scope.launch { DeleteHealthLog(target, elderId, ctx, logsTick)(this) }
                }) { Text("删除") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { deleteTarget.value = null }) { Text("取消") }
            },
            title = { Text("删除这条记录？") },
            text = { T(target.optString("logged_at").take(16) + " 的「" + fmtValue(type.value, target) + "」将被删除，找不回来。", fontSize = 14.sp, color = YaxColor.ink2) },
        )
    }
}
