package cn.elberen.app

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxSize
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxCard
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

/** 健康页：生命体征 → 无障碍字号 → 用药证据卡 → 生活方式 → 干预效果追踪。 */
@Composable
fun HealthScreen(elderId: String) {
    ElderPage(modifier = Modifier.background(YaxColor.g50)) { _, _ ->
        VitalsSection(elderId)
        Spacer(Modifier.height(12.dp))
        AccessibilitySection(elderId)
        Spacer(Modifier.height(6.dp))
        SectionHeader("用药证据卡", "相机拍药盒或说药名，AI 即时识别，并带进度语音重念")
        EvidenceCardSection()
        LifestyleSection(elderId)
        Spacer(Modifier.height(12.dp))
        // 干预效果追踪图（近4周）
        InterventionTrendSection(elderId)
        Spacer(Modifier.height(24.dp))
    }
}

/** 温柔干预效果：近4周 GDS 变化条图 + 文字。 */
@Composable
private fun InterventionTrendSection(elderId: String) {
    var trend by remember { mutableStateOf<InterventionTrend?>(null) }
    LaunchedEffect(elderId) {
        val r = apiGet("/api/interventions/trend?elder_id=$elderId")
        // Only a parseable result replaces trend. If the fetch fails, the previous value is kept,
        // which is null on first load and shows the hint text.
        InterventionTrend.from(r.data)?.let { trend = it }
    }
    Card(
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
        shape = RoundedCornerShape(YaxSize.radiusXl),
        colors = CardDefaults.cardColors(containerColor = YaxColor.g25),
        border = BorderStroke(2.dp, YaxColor.purpleLine),
    ) {
        Column(Modifier.padding(YaxSize.cardPad)) {
            T("🌱 温柔干预·近4周", textSize = 16.sp, textColor = YaxColor.purple_c8, weight = FontWeight.Bold)
            val t = trend
            // With no data, or an empty points list, the hint is shown and return@Column skips the
            // chart and summary.
            if (t == null || t.points.isEmpty()) {
                Spacer(Modifier.height(8.dp))
                T("每7天按 GDS 分级推荐一次温和互动活动；完成后输入分数，这里会出现你的情绪增长曲线",
                    textSize = 15.sp, textColor = YaxColor.ink3, lineHeight = 22.sp)
                return@Column
            }
            Spacer(Modifier.height(8.dp))
            // 条图
            Row(Modifier.fillMaxWidth().height(140.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceEvenly) {
                t.points.forEach { p ->
                    val h = (20 + (100 - p.gds * 2)).coerceIn(20, 120)  // gds 越低条越高
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.background(purple, RoundedCornerShape(6.dp)).size(26.dp, h.dp))
                        Spacer(Modifier.height(4.dp))
                        T("GDS${p.gds}", textSize = 12.sp, textColor = YaxColor.ink2)
                        // This keeps the last five characters, so a yyyy-MM-dd string is labelled
                        // month-day.
                        T(p.date.takeLast(5), textSize = 11.sp, textColor = YaxColor.ink3)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            T(t.summary, textSize = 14.sp, textColor = YaxColor.green_30a, weight = FontWeight.Bold)
        }
    }
}

/** 数据模型：生命体征（当次）。
 *  olfactoryTest：每日嗅觉早测，记录识别对几种气味。 */
data class VitalsState(
    val pulse: Int? = null, val sys: Int? = null, val dia: Int? = null,
    val glucoseL: Double? = null, val tempC: Double? = null, val spo2: Int? = null,
    /** 每日嗅觉早测：今日识别对几种气味。 */
    val olfactoryTest: Int? = null,
    // 扩展项：全可选、默认 null
    val voiceEnergy: Int? = null,                 // 今日语音活力 1/2/3
    val sleepBedtime: Int? = null, val sleepWake: Int? = null, val sleepDur: Int? = null,  // 昨夜三件套
    val handGrip: Double? = null, val stepTest: Boolean? = null,   // 手握力 kg / 15秒踏步
    val digitScore: Int? = null,                  // 自测简测项目分
)

/**
 * This is the entry form for today's vitals. Apart from the glucose check, every field may be left
 * empty and is then sent as null.
 */
@Composable
private fun VitalsSection(elderId: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var vitals by remember { mutableStateOf<VitalsState?>(null) }
    var bp by remember { mutableStateOf(TextFieldValue("")) }
    var glu by remember { mutableStateOf(TextFieldValue("")) }
    var saved by remember { mutableStateOf(false) }
    // —— 扩展项输入：可空，不填则存 null ——
    var pulse by remember { mutableStateOf(TextFieldValue("")) }
    var energy by remember { mutableStateOf<Int?>(null) }
    var sleepDur by remember { mutableStateOf(TextFieldValue("")) }
    var grip by remember { mutableStateOf(TextFieldValue("")) }
    var stepOk by remember { mutableStateOf<Boolean?>(null) }
    var digitScore by remember { mutableStateOf(TextFieldValue("")) }
    /**
     * This is keyed on elderId, so switching elders cancels the pending fetch and loads the new
     * elder's vitals.
     */
    LaunchedEffect(elderId) {
        val r = apiGet("/api/health/vitals?elder_id=$elderId")
        // A failed or unparseable response leaves the last shown vitals in place.
        vitalsFrom(r.data)?.let { vitals = it }
    }
    Card(
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
        shape = RoundedCornerShape(YaxSize.radiusXl),
        colors = CardDefaults.cardColors(containerColor = YaxColor.g25),
        border = BorderStroke(2.dp, YaxColor.purpleLine),
    ) {
        Column(Modifier.padding(YaxSize.cardPad)) {
            T("❤️ 今日体征", textSize = 16.sp, textColor = YaxColor.purple_c8, weight = FontWeight.Bold)
            vitals?.let { v ->
                Spacer(Modifier.height(6.dp))
                val parts = buildList {
                    // Blood pressure is shown only when both numbers are present. A lone value is
                    // not displayed.
                    if (v.sys != null && v.dia != null) add("血压 ${v.sys}/${v.dia}")
                    v.pulse?.let { add("脉率 ${it}次/分") }
                    v.glucoseL?.let { add("血糖 ${"%.1f".format(it)} mmol/L") }
                    v.tempC?.let { add("体温 ${"%.1f".format(it)}℃") }
                    v.spo2?.let { add("血氧 $it%") }
                    // 扩展项展示：今日活力/昨夜睡眠/专注记忆/手握力
                    v.voiceEnergy?.let { add("语音活力 " + listOf("无", "一般", "还好")[(it - 1).coerceIn(0, 2)]) }
                    v.sleepDur?.let { add("睡眠 ${it}h") }
                    v.digitScore?.let { add("专注记忆 ${it}分") }
                    v.handGrip?.let { add("手握力 ${it}kg") }
                }
                T(parts.joinToString(" · "), textSize = 16.sp, textColor = YaxColor.ink1)
            } ?: T("录入今日体征，小风为你看护", textSize = 15.sp, textColor = YaxColor.ink3)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                YaxIconView("tone_modern_heart_line.svg", size = 20.dp, color = YaxColor.purple_c8)
                Spacer(Modifier.width(6.dp))
                OutlinedTextField(bp, { bp = it }, label = { T("血压（高/低，如 128/82）") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(glu, { glu = it }, label = { T("血糖（mmol/L，可空）") },
                // 显示时只留数字和小数点，≥30 截掉末位，保留一位小数
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                visualTransformation = VisualTransformation { raw ->
                    val t = raw.text.filter { it.isDigit() || it == '.' }.take(4)
                    // The filtered text is capped at 4 characters. If it reads as 30 or more, one
                    // trailing character is dropped, then at most one decimal is kept. For
                    // example, "456" shows "45" and "5.678" shows "5.6".
                    val v = t.toDoubleOrNull()
                    val mod = if (v != null && v >= 30) t.dropLast(1) else t
                    val firstDot = mod.indexOf('.')
                    val fixed = when {
                        firstDot < 0 -> mod
                        else -> mod.substring(0, min(firstDot + 2, mod.length))
                    }
                    androidx.compose.ui.text.input.TransformedText(androidx.compose.ui.text.AnnotatedString(fixed), object : OffsetMapping {
                        // Both mappings clamp to the length of the target text, so a cursor offset
                        // never points past either string even though the two lengths differ.
                        override fun originalToTransformed(offset: Int): Int = min(offset, fixed.length)
                        override fun transformedToOriginal(offset: Int): Int = min(offset, raw.text.length)
                    })
                })
            Spacer(Modifier.height(6.dp))
            // 扩展项：可空，不填则存 null
            OutlinedTextField(pulse, { pulse = it }, label = { T("脉率（次/分，可空）") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                T("今日语音活力：", textSize = 15.sp, textColor = YaxColor.ink2)
                // 1=无活力 2=一般 3=还好
                listOf(1 to "无活力", 2 to "一般", 3 to "还好").forEach { (v2, lab) ->
                    Box(Modifier.padding(end = 6.dp)
                        .background(if (energy == v2) blue else YaxColor.gray8, RoundedCornerShape(12.dp))
                        .clickable { energy = v2 }.padding(horizontal = 10.dp, vertical = 6.dp)) {
                        T(lab, textSize = 14.sp, textColor = if (energy == v2) Color.White else YaxColor.ink2)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(sleepDur, { sleepDur = it }, label = { T("昨夜睡眠（小时，可空）") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(grip, { grip = it }, label = { T("手握力（kg，可空）") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                T("15秒踏步测试：", textSize = 15.sp, textColor = YaxColor.ink2)
                listOf(true to "完成", false to "未完成").forEach { (b, lab) ->
                    Box(Modifier.padding(end = 6.dp)
                        .background(if (stepOk == b) blue else YaxColor.gray8, RoundedCornerShape(12.dp))
                        .clickable { stepOk = b }.padding(horizontal = 10.dp, vertical = 6.dp)) {
                        T(lab, textSize = 14.sp, textColor = if (stepOk == b) Color.White else YaxColor.ink2)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(digitScore, { digitScore = it }, label = { T("专注力测试分（可空）") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = {
                    // 可空不填 = 存 null；填了照发对应字段
                    val bpv = bp.text.trim(); val gluv = glu.text.trim()
                    val bph = bpv.substringBefore("/").toIntOrNull()
                    val bpl = bpv.substringAfter("/", "").toIntOrNull()
                    // 血糖按 mmol/L 校验，拦下 mg/dL 量级的输入
                    val gval = gluv.toDoubleOrNull()
                    if (gluv.isNotEmpty() && (gval == null || gval <= 0 || gval >= 30)) {
                        toast("血糖单位是 mmol/L（2-3 位数），别填 ${gluv.take(4)} 哦"); return@Button
                    }
                    scope.launch {
                        // Blank or unparseable fields reach the map as null and are sent under
                        // their keys.
                        apiPost("/api/health/vitals", gson.toJson(mapOf(
                            "elder_id" to elderId, "sys" to bph, "dia" to bpl,
                            "pulse" to (pulse.text.trim().toIntOrNull()),
                            "glucose_l" to gluv.toDoubleOrNull(),
                            "voice_energy" to energy,
                            "sleep_dur" to (sleepDur.text.trim().toDoubleOrNull()),
                            "hand_grip" to (grip.text.trim().toDoubleOrNull()),
                            "step_test" to stepOk,
                            "digit_score" to (digitScore.text.trim().toIntOrNull()),
                        )))
                        saved = true
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = blue),
                    shape = RoundedCornerShape(12.dp)) {
                    T("保存今日体征", textColor = Color.White, textSize = 15.sp)
                }
                if (saved) { Spacer(Modifier.width(8.dp)); T("已保存（服务端异常时存本机，不丢）", textSize = 13.sp, textColor = YaxColor.green_30a) }
            }
        }
    }
}

/** 医嘱 / 病历记录：列表、新增、删除确认，新增后若带药则提示对照已有用药证据卡。 */
@Composable
private fun HealthRecordsSection(elderId: String, elderName: String, onNavigate: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var records by remember { mutableStateOf<JSONArray?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    var showAdd by remember { mutableStateOf(false) }
    var delTarget by remember { mutableStateOf<JSONObject?>(null) }
    var savedMeds by remember { mutableStateOf<JSONArray?>(null) }
    // tick 变化即重新拉取列表
    LaunchedEffect(tick) {
        val r = apiGet("/api/health-records?elder_id=$elderId")
        if (r.ok) {
            records = r.data.optJSONArray("records") ?: JSONArray()
            err = null
        } else {
            err = r.err
        }
    }
    // An error takes precedence over any loaded list. A null records value means the first load
    // has not finished, so the spinner shows only then.
    if (err != null) {
        T(err!!, textSize = 14.sp, textColor = YaxColor.red, modifier = Modifier.padding(16.dp))
    } else if (records == null) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(26.dp), color = YaxColor.brand)
        }
    } else if (records!!.length() == 0) {
        YaxCard {
            T("还没有医嘱或病历，点下方按钮记一笔", textSize = 15.sp, textColor = YaxColor.ink3)
        }
    } else {
        val list = records!!
        for (i in 0 until list.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val rec = list.optJSONObject(i) ?: continue
            YaxCard(pad = 14.dp) {
                T(rec.optString("title"), textSize = 16.sp, textColor = YaxColor.ink1, weight = FontWeight.Bold)
                T(rec.optString("content"), textSize = 14.sp, textColor = YaxColor.ink2)
                TextButton(onClick = { delTarget = rec }) {
                    T("删除", textSize = 14.sp, textColor = YaxColor.red)
                }
            }
        }
    }
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        PrimaryButton("记一笔医嘱 / 病历", { showAdd = true }, textSize = 16.sp)
    }
    if (showAdd) {
        AddHealthRecordDialog(elderId, { meds ->
            showAdd = false
            // The list is reloaded after every save. The medication prompt appears only when the
            // saved record returned at least one drug.
            tick++
            if (meds != null && meds.length() > 0) {
                savedMeds = meds
            }
        }, { showAdd = false })
    }
    delTarget?.let { r ->
        AlertDialog(
            onDismissRequest = { delTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    delTarget = null
                    scope.launch {
                        val res = apiPost("/api/health-records/delete",
                            JSONObject().put("id", r.opt("id")).put("elder_id", elderId).toString())
                        if (res.ok) tick++
                        else Toast.makeText(ctx, res.err ?: "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }) {
                    T("删除", textColor = YaxColor.red)
                }
            },
            dismissButton = {
                TextButton(onClick = { delTarget = null }) {
                    T("取消")
                }
            },
            title = { T("删除这条记录？", textSize = 16.sp, weight = FontWeight.Bold) },
            text = {
                T("「" + r.optString("title") + "」将被删除，找不回来。",
                    textSize = 14.sp, textColor = YaxColor.ink2)
            },
        )
    }
    savedMeds?.let { meds ->
        var cardNames by remember { mutableStateOf<List<String>?>(null) }
        // Keyed on Unit, this runs once each time the prompt appears, not on every recomposition.
        LaunchedEffect(Unit) {
            val r = apiGet("/api/cards?elder_id=$elderId")
            val names = mutableListOf<String>()
            if (r.ok) {
                val arr = r.data.optJSONArray("cards") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    o.optString("drug_name")?.let { names.add(it) }
                }
            }
            // If the request fails, this stays an empty list, so no drug is tagged as having a
            // card.
            cardNames = names
        }
        AlertDialog(
            onDismissRequest = { savedMeds = null },
            confirmButton = {
                TextButton(onClick = { savedMeds = null }) {
                    T("知道了")
                }
            },
            title = { T("记录里有用药", textSize = 16.sp, weight = FontWeight.Bold) },
            text = {
                Column {
                    T("已为${elderName}记下这些药：", textSize = 14.sp, textColor = YaxColor.ink2)
                    for (i in 0 until meds.length()) {
                        val name = meds.optString(i)
                        // Until the card list loads, cardNames is null and nothing is tagged.
                        // Matching is on the exact drug name string.
                        val has = cardNames?.contains(name) == true
                        T(if (has) "$name（已有证据卡）" else name, textSize = 15.sp, textColor = YaxColor.ink1)
                    }
                    TextButton(onClick = {
                        savedMeds = null
                        onNavigate("cards")
                    }) {
                        T("去建用药证据卡")
                    }
                }
            },
        )
    }
}

// —— 数据模型：体检报告 ——
data class ReportItem(
    val id: Int, val def: String, val reportDate: String,
    val glucose: Double? = null, val bpSys: Int? = null, val bpDia: Int? = null,
    val severity: String? = null, val conclusion: String,
    val subItems: List<String> = emptyList(),
)
data class MissingItem(val tag: String, val name: String, val why: String)
