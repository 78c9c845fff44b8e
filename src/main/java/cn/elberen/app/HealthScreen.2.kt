package cn.elberen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import org.json.JSONArray
import org.json.JSONObject

@Composable private fun HealthScreen(sess: Session) {
    var type by remember { mutableStateOf("bp") }
    var systolic by remember { mutableStateOf("") }
    var diastolic by remember { mutableStateOf("") }
    var glucose by remember { mutableStateOf("") }
    var hr by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var list by remember { mutableStateOf(JSONArray()) }
    var loading by remember { mutableStateOf(false) }
    val msg by remember { mutableStateOf("") }

    fun load(t: String) {
        // Both callbacks clear loading, so the spinner cannot stick after a failed request.
        loading = true
        Http.getAsync<JSONArray>(Url.resolve("/api/health/records"), sess, emptyArray(), { req ->
            req.query.add("type", t)
            // Up to 30 records fill the history list; the chart uses at most 14 of them.
            req.query.add("size", 30)
        }, success = { list = it ?: JSONArray(); loading = false },
           fail = { loading = false })
    }
    // Keyed on type, so records load on first composition and again on every tab change.
    LaunchedEffect(type) { load(type) }

    fun add() {
        // Input that is not numeric parses to null, and org.json drops a key put with null, so
        // that value is left out of the body.
        val body = JSONObject().put("type", type).put("note", note)
        when (type) {
            "bp" -> body.put("value", systolic.toDoubleOrNull()).put("value2", diastolic.toDoubleOrNull())
            "glucose" -> body.put("value", glucose.toDoubleOrNull())
            "hr" -> body.put("value", hr.toDoubleOrNull())
            "weight" -> body.put("value", glucose.toDoubleOrNull())
        }
        // On success the inputs are cleared and the current type is reloaded, so the new record
        // shows up.
        Http.postAsync<Any?>(Url.resolve("/api/health/record"), sess, body, {}, success = {
            toast("已记录", 0); systolic = ""; diastolic = ""; glucose = ""; hr = ""; note = ""
            load(type)
        }, fail = { toast(Url.lastError, 0) })
    }

    Col {
        AppBar("健康管理")
        KTabs(listOf("bp" to "血压", "rhr" to "心率", "glucose" to "血糖"), type, onSelect = { type = it },
            modifier = Modifier.background(YaxColor.surface))
        Spacer(Modifier.height(8.dp))
        // Trend chart
        if (loading) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Loading() }
        else if (list.length() == 0) Empty("暂无记录，先在下方记录一条")
        else HealthChart(list, type)
        if (msg.isNotEmpty()) Load(msg)
        KCard(Modifier.fillMaxWidth().padding(16.dp)) {
            when (type) {
                "bp" -> Row(verticalAlignment = Alignment.CenterVertically) {
                    KFloatingField(systolic, { systolic = it }, "收缩压", YaxColor.danger, Modifier.weight(1f))
                    T("/", 16.sp)
                    KFloatingField(diastolic, { diastolic = it }, "舒张压", YaxColor.danger, Modifier.weight(1f))
                }
                "glucose" -> Row(verticalAlignment = Alignment.CenterVertically) {
                    KFloatingField(glucose, { glucose = it }, "血糖", YaxColor.danger, Modifier.weight(1f)); T(" mmol/L", 12.sp, YaxColor.ink2)
                }
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    KFloatingField(hr, { hr = it }, "心率", YaxColor.danger, Modifier.weight(1f)); T(" 次/分", 12.sp, YaxColor.ink2)
                }
            }
            KFloatingField(note, { note = it }, "备注（选填）", Modifier.fillMaxWidth())
            KButton(if (sess == null) "登录后记录" else "添加记录", onClick = { add() }, enabled = sess != null, modifier = Modifier.fillMaxWidth())
        }
        // History list
        if (list.length() > 0) {
            // weight(1f) gives the history the remaining height, which bounds the LazyColumn's
            // fillMaxSize.
            Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                T("最近 ${list.length()} 条", 12.sp, weight = FontWeight.Medium)
                LazyColumn(Modifier.fillMaxSize()) {
                    // The JSONArray is copied into a List because itemsIndexed needs one.
                    itemsIndexed((0 until list.length()).map { list.get(it) }) { _, o ->
                        val j = o as JSONObject
                        val val1 = j.opt("value").toString()
                        val abnormal = j.optInt("abnormal") == 1
                        // optString returns "" when value2 is absent, so only records that carry
                        // it show "a / b".
                        val hasV2 = j.optString("value2").isNotEmpty()
                        KCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), pad = 10.dp) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.weight(1f)) {
                                    T(val1 + (if (hasV2) " / ${j.optString("value2")}" else ""), 16.sp, weight = FontWeight.Bold,
                                        color = if (abnormal) YaxColor.danger else YaxColor.ink)
                                }
                                T(j.optString("type"), 11.sp, YaxColor.ink2)
                            }
                            T(j.optString("measured_at"), 11.sp, YaxColor.ink3, modifier = Modifier.padding(top = 2.dp))
                        }
                    }
                }
            }
        }
    }
}

// Line chart of the latest 14 records; blood pressure adds a second series and a legend.
@Composable private fun HealthChart(data: JSONArray, type: String) {
    // Reversing before takeLast keeps the first 14 entries of the response, drawn in reverse
    // order, so the response's first entry is the rightmost point.
    val items = (0 until data.length()).mapNotNull { data.optJSONObject(it) }.reversed().takeLast(14)
    val v1 = items.map { it.optDouble("value1") }
    val v2 = if (type == "bp") items.map { it.optDouble("value2") } else emptyList()
    // Only positive values set the axis range; missing numbers come back from optDouble as NaN,
    // and NaN > 0 is false, so they drop out too.
    val all = (v1 + v2).filter { it > 0 }
    // With fewer than two usable values nothing is drawn, not even the legend.
    if (all.size < 2) return
    // Pad the span by 18%, but by at least 1.0, so equal values still give hi > lo and yAt never
    // divides by zero. For example, 120..140 gives pad 3.6 and axis 116.4..143.6, and a flat 80
    // gives 79..81.
    val mn = all.minOrNull()!!; val mx = all.maxOrNull()!!; val pad = ((mx - mn) * 0.18).coerceAtLeast(1.0)
    val lo = mn - pad; val hi = mx + pad
    val brand = YaxColor.brand; val ink3 = YaxColor.ink3; val line = YaxColor.line
    Column {
        Canvas(Modifier.fillMaxWidth().height(140.dp)) {
            val padL = 10.dp.toPx(); val padR = size.width - 10.dp.toPx()
            val top = 8.dp.toPx(); val bot = size.height - 8.dp.toPx()
            // A single point is centred, which avoids dividing by n - 1 = 0. With n = 3, points
            // fall at padL, the midpoint and padR.
            fun xAt(i: Int, n: Int) = if (n <= 1) (padL + padR) / 2 else padL + (padR - padL) * i / (n - 1)
            // Canvas y grows downward, so lo maps to bot and hi maps to top.
            fun yAt(v: Double) = bot - ((v - lo) / (hi - lo) * (bot - top)).toFloat()
            // Top and bottom guide lines
            drawLine(line, Offset(padL, top), Offset(padR, top), strokeWidth = 1.dp.toPx())
            drawLine(line, Offset(padL, bot), Offset(padR, bot), strokeWidth = 1.dp.toPx())
            fun drawSeries(vs: List<Double>, color: Color) {
                val n = vs.size
                // Lines between consecutive points
                for (i in 1 until n) drawLine(color, Offset(xAt(i - 1, n), yAt(vs[i - 1])),
                    Offset(xAt(i, n), yAt(vs[i])), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                // Data points; the latest one gets an extra ring
                for (i in vs.indices) {
                    drawCircle(color, radius = 4.dp.toPx(), center = Offset(xAt(i, n), yAt(vs[i])))
                    if (i == n - 1) drawCircle(color, radius = 6.5.dp.toPx(), center = Offset(xAt(i, n), yAt(vs[i])),
                        style = Stroke(width = 2.dp.toPx()))
                }
            }
            drawSeries(v1, brand)
            // v2 is only filled for blood pressure.
            if (v2.isNotEmpty()) drawSeries(v2, ink3)
        }
        if (type == "bp") Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(brand, CircleShape)); T(" 收缩压（高压）", 12.sp, YaxColor.ink2)
            Spacer(Modifier.width(14.dp)); Box(Modifier.size(10.dp).background(ink3, CircleShape)); T(" 舒张压（低压）", 12.sp, YaxColor.ink2)
        }
    }
}
