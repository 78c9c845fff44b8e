/*
 * Compose section for today's medication. It shows the timeline once todayState holds a response
 * and a centered spinner until then. Edits made in the timeline only increment refreshTick, so
 * reloading is left to whatever observes that counter.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.elberen.app.ui.SectionTitle
import cn.elberen.app.ui.TodayTimeline
import cn.elberen.app.ui.YaxColor

import org.json.JSONObject

/** 今天用药 — 分区组件 */
@Composable
fun ColumnScope.FamilyDetailTodaySection(
    todayState: MutableState<JSONObject?>,
    elderId: String,
    refreshTick: MutableIntState,
) {
    SectionTitle("今天吃药")
    val todayResp = todayState.value
    // Null means the day's data has not arrived yet, and the spinner stays up for as long as it
    // stays null.
    if (todayResp != null) {
        // Changes are reported only by bumping refreshTick, and todayResp itself is never modified
        // here.
        TodayTimeline(todayResp, big = false, elderId = elderId, onChanged = {
            refreshTick.intValue += 1
        })
    } else {
        // 还在加载
        Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = YaxColor.Brand
            )
        }
    }
}
