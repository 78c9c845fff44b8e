/*
 * Draws a one-month calendar with a month header, a Monday-first weekday row, a day grid and a
 * legend. monthCal holds the shown month and is replaced when an arrow is tapped. Tapping a day
 * writes its yyyy-MM-dd string into selDate. Each day's dot colour comes from the Int pair stored
 * in calMap under that date string. Past and future days are told apart by comparing date strings
 * with todayStr.
 */
package cn.elberen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.tap

import java.util.Calendar

import kotlin.math.ceil

/** 月历翻页内容 */
@Composable
internal fun ColumnScope.CalendarViewContent(
    todayCal: Calendar,
    monthCal: MutableState<Calendar>,
    calMap: Map<String, Pair<Int, Int>>?,
    todayStr: String,
    selDate: MutableState<String>
) {
        val c = monthCal.value
        val y = c.get(Calendar.YEAR); val m = c.get(Calendar.MONTH) + 1
        val isCurMonth = y == todayCal.get(Calendar.YEAR) && m == todayCal.get(Calendar.MONTH) + 1
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A fresh clone is assigned so the state receives a new object; adding to the held
            // Calendar in place would leave the state comparing the instance against itself.
            // Calendar.add rolls the year, so January minus one month gives December of the
            // previous year.
            T("‹", 24.sp, YaxColor.brandDark, bold = true,
                modifier = Modifier.tap { monthCal.value = (monthCal.value.clone() as Calendar).apply { add(Calendar.MONTH, -1) } }
                    .padding(horizontal = 10.dp, vertical = 4.dp))
            T("${y}年${m}月", 17.sp, YaxColor.ink, center = true, modifier = Modifier.weight(1f), weight = FontWeight.Bold)
            // When the shown month is today's month, the tap modifier is left out and the arrow is
            // greyed, so months after today's cannot be reached.
            T("›", 24.sp, if (isCurMonth) YaxColor.ink3 else YaxColor.brandDark, bold = true,
                modifier = Modifier.then(if (isCurMonth) Modifier else Modifier.tap { monthCal.value = (monthCal.value.clone() as Calendar).apply { add(Calendar.MONTH, 1) } })
                    .padding(horizontal = 10.dp, vertical = 4.dp))
        }
        // 星期头
        Row(Modifier.padding(top = 8.dp)) { listOf("一","二","三","四","五","六","日").forEach {
            T(it, 12.sp, YaxColor.ink3, center = true, modifier = Modifier.weight(1f))
        } }
        val daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so adding 5 mod 7 maps Monday (2) to 0 and
        // Sunday (1) to 6. The result, taken from the date held in c, becomes the number of blank
        // cells before day 1.
        val firstWd = ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) // 周一=0
        // Rounds up to whole weeks. For example, firstWd 6 with 31 days gives 37/7 ≈ 5.3, which
        // rounds up to 6 rows and 42 cells.
        val totalCells = ceil((firstWd + daysInMonth).toDouble() / 7).toInt() * 7
        for (row in 0 until totalCells / 7) {
            Row {
                for (col in 0 until 7) {
                    val cellIdx = row * 7 + col
                    // Cells whose day falls outside 1..daysInMonth stay as empty padding boxes.
                    val day = cellIdx - firstWd + 1
                    Box(Modifier.weight(1f).height(48.dp), contentAlignment = Alignment.Center) {
                        if (day in 1..daysInMonth) {
                            // Zero padding makes string order match date order, as long as
                            // todayStr uses the same form.
                            val dateStr = "%04d-%02d-%02d".format(y, m, day)
                            val dot = calMap?.get(dateStr)
                            val isToday = dateStr == todayStr
                            val isSel = dateStr == selDate.value
                            val cellBg = if (isSel) YaxColor.chipGrey else Color.Transparent
                            // Today gets a ring, while the selected day gets a filled background,
                            // so both can show at once.
                            val cellBorder = if (isToday) Modifier.border(1.5.dp, YaxColor.brand, shape = androidx.compose.foundation.shape.CircleShape) else Modifier
                            Column(Modifier.size(40.dp).clip(androidx.compose.foundation.shape.CircleShape)
                                .background(cellBg).then(cellBorder).clickable { selDate.value = dateStr },
                                horizontalAlignment = Alignment.CenterHorizontally) {
                                T("$day", 13.sp, when {
                                    isToday -> YaxColor.brandDark
                                    // Past days with no calMap entry are muted.
                                    dot == null && dateStr < todayStr -> YaxColor.ink3
                                    else -> YaxColor.ink
                                }, bold = isToday, modifier = Modifier.padding(top = 6.dp))
                                // The pair reads as (target, done). For example, (3,3) is green,
                                // (3,1) is gold, (3,0) is red before today and grey from today on,
                                // and a first value of 0 or a missing entry shows no dot.
                                val dotColor = when {
                                    dot == null || dot.first == 0 -> Color.Transparent
                                    dot.second >= dot.first -> YaxColor.green       // 全吃了 绿
                                    dot.second > 0 -> YaxColor.gold                 // 吃了一部分 黄
                                    dateStr < todayStr -> YaxColor.red               // 纯漏了 红（过往）
                                    else -> YaxColor.line                            // 今天及以后还没吃 灰
                                }
                                // The dot is always laid out, even when transparent, so every day
                                // cell keeps the same height.
                                Box(Modifier.padding(top = 2.dp).size(5.dp).background(dotColor, androidx.compose.foundation.shape.CircleShape))
                            }
                        }
                    }
                }
            }
        }
        // The legend lists only green, yellow and red; the grey dot for today and later is not
        // explained.
        T("绿点=全吃了 · 黄点=吃了一部分 · 红点=漏了", 11.sp, YaxColor.ink3, center = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
}
