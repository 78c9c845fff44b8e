/*
 * Draws a small trend chart in a 140dp Canvas from a JSON array of health records. Up to 14
 * records supply their value1 field, and for "bp" also value2. The values are scaled into one
 * shared vertical range, and each series is drawn as joined points with the newest point ringed. A
 * colour legend row follows only for "bp", and nothing renders unless at least two positive values
 * exist.
 */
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

// Line chart of the latest 14 records; blood pressure adds a second series and a legend.
@Composable internal fun HealthChart(data: JSONArray, type: String) {
    // Reversing and then taking the last 14 keeps the array's first 14 objects, drawn from index
    // 13 down to index 0 left to right. Entries that are not objects are dropped before the count.
    val items = (0 until data.length()).mapNotNull { data.optJSONObject(it) }.reversed().takeLast(14)
    val v1 = items.map { it.optDouble("value1") }
    val v2 = if (type == "bp") items.map { it.optDouble("value2") } else emptyList()
    // Only positive values set the range. The v1 and v2 lists that get drawn are not filtered.
    val all = (v1 + v2).filter { it > 0 }
    // One "bp" record passes this check on its own, because its two values count separately.
    if (all.size < 2) return
    // The padding is 18% of the spread, with a floor of 1.0 so equal values still give a nonzero
    // range for yAt. For example, mn 80 and mx 140 give pad 10.8, so lo is 69.2 and hi is 150.8.
    val mn = all.minOrNull()!!; val mx = all.maxOrNull()!!; val pad = ((mx - mn) * 0.18).coerceAtLeast(1.0)
    val lo = mn - pad; val hi = mx + pad
    val brand = YaxColor.brand; val ink3 = YaxColor.ink3; val line = YaxColor.line
    Column {
        Canvas(Modifier.fillMaxWidth().height(140.dp)) {
            val padL = 10.dp.toPx(); val padR = size.width - 10.dp.toPx()
            val top = 8.dp.toPx(); val bot = size.height - 8.dp.toPx()
            // Points are spaced evenly, so 14 points sit (padR - padL) / 13 apart. A single point
            // is centred.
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
                    // The last index is the rightmost point, which here is array index 0.
                    if (i == n - 1) drawCircle(color, radius = 6.5.dp.toPx(), center = Offset(xAt(i, n), yAt(vs[i])),
                        style = Stroke(width = 2.dp.toPx()))
                }
            }
            drawSeries(v1, brand)
            // v2 is non-empty only for "bp". It is drawn after v1, so it overlaps v1 where the two
            // meet.
            if (v2.isNotEmpty()) drawSeries(v2, ink3)
        }
        // The legend dots reuse the series colours: brand for value1 and ink3 for value2.
        if (type == "bp") Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(brand, CircleShape)); T(" 收缩压（高压）", 12.sp, YaxColor.ink2)
            Spacer(Modifier.width(14.dp)); Box(Modifier.size(10.dp).background(ink3, CircleShape)); T(" 舒张压（低压）", 12.sp, YaxColor.ink2)
        }
    }
}
