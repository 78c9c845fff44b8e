/*
 * Lays out one health record in a column: a header row, an optional subtitle line, then the
 * content text. Tapping the delete label only stores the record in delTarget, and nothing in this
 * code deletes it.
 */
package cn.elberen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.tap

import org.json.JSONObject

/**
 * Card body for one health record: kind badge, title, delete action,
 * visit date / hospital line and the record content.
 */
@Composable
internal fun ColumnScope.HealthRecordsCardContent(
    r: JSONObject,
    delTarget: MutableState<JSONObject?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Badge styling switches on kind: exactly "record" gets the grey chip and ink2 text, while
        // any other value, including a missing kind, gets cream and brandDark.
        Box(
            Modifier
                .background(
                    if (r.optString("kind") == "record") YaxColor.chipGrey else YaxColor.cream,
                    RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 8.dp, vertical = 3.dp)
        ) {
            T(
                if (r.optString("kind") == "record") "\u75c5\u5386" else "\u533b\u5631",
                11.sp,
                if (r.optString("kind") == "record") YaxColor.ink2 else YaxColor.brandDark,
                true
            )
        }
        // Weight 1f lets the title take the remaining width, which pushes the delete label to the
        // end of the row.
        T(
            r.optString("title"),
            16.sp,
            YaxColor.ink,
            true,
            modifier = Modifier.weight(1f).padding(start = 8.dp)
        )
        // Marks this record as the pending delete target
        T(
            "\u5220\u9664",
            13.sp,
            YaxColor.red,
            modifier = Modifier.tap { delTarget.value = r }
        )
    }
    // Blank parts are dropped before joining, so a date with no hospital shows only the date, with
    // no separator.
    val sub = listOf(r.optString("visit_date"), r.optString("hospital")).filter { it.isNotBlank() }
        .joinToString(" \u00b7 ")
    // When both fields are blank, the subtitle line is left out entirely.
    if (sub.isNotBlank()) T(
        sub,
        12.sp,
        YaxColor.ink3,
        modifier = Modifier.padding(top = 3.dp)
    )
    T(
        r.optString("content"),
        14.sp,
        YaxColor.ink,
        modifier = Modifier.padding(top = 6.dp),
        lineHeight = 21.sp
    )
}
