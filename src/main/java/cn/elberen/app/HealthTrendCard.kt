/*
 * Renders a trend section from three state holders, which it reads but never writes. A non-null
 * error takes precedence and shows only the message. A null log array shows a spinner. Fewer than
 * two entries shows a hint. Otherwise it draws HealthChart for the selected type, plus a line
 * describing the entry at index 0.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.SectionTitle
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

import org.json.JSONArray

@Composable
fun ColumnScope.HealthTrendContent(
    logsState: MutableState<JSONArray?>,
    errState: MutableState<String?>,
    typeState: MutableState<String>
) {
    SectionTitle("\u8FD1 90 \u5929\u8D8B\u52BF")
    val logs = logsState.value
    val err = errState.value
    // The error is checked first, so it hides any logs that were already loaded.
    if (err != null) {
        T(err, 14.sp, YaxColor.Red)
    } else if (logs == null) {
        // Still loading
        Box(Modifier.fillMaxWidth().padding(18.dp), Alignment.Center) {
            CircularProgressIndicator(Modifier.size(26.dp), color = YaxColor.Brand)
        }
    } else if (logs.length() < 2) {
        // At least two entries are needed before the chart is drawn; with zero or one, only this
        // hint appears.
        T("\u518D\u8BB0 2 \u6B21\uFF0C\u8FD9\u91CC\u5C31\u4F1A\u753B\u51FA\u8D8B\u52BF\u7EBF\u5566", 14.sp, YaxColor.Ink2,
            center = true, modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp))
    } else {
        // The type is read once, so the chart and the latest-entry line both use the same value.
        val t = typeState.value
        HealthChart(logs, t)
        // The first entry is the most recent one
        val latest = logs.optJSONObject(0)
        // optJSONObject yields null when index 0 is not a JSON object, and the summary line is
        // then skipped.
        if (latest != null) {
            // The timestamp is cut to at most its first 16 characters, and fmtValue formats the
            // entry according to type t.
            T(
                "\u6700\u8FD1\u4E00\u6B21\uFF1A${fmtValue(t, latest)}\uFF08${latest.optString("logged_at").take(16)}\uFF09",
                13.sp, YaxColor.Ink2, center = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }
    }
}
