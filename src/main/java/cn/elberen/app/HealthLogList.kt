/*
 * Lays out each record of list inside a card column as a row holding the time of day, the
 * formatted value, an optional note and a delete link. Day headers are emitted only when the date
 * differs from the previous record's, so list must already keep records of one day together, or a
 * day's header repeats. Values are formatted by fmtValue for the currently selected type.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.SectionTitle
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxDivider
import cn.elberen.app.ui.tap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders the recent-records list, with a date header starting each group of records from the same
 * day. Delete only hands the record to pendingDelete.
 */
internal class HealthLogList(
    private val list: JSONArray,
    private val selectedType: MutableState<String>,
    private val pendingDelete: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        SectionTitle("最近记录")
        val n = list.length()
        var prevDate = ""
        for (i in 0 until n) {
            // Null or non-object entries are skipped, but i still counts them, so header padding
            // and dividers go by array position.
            val r = list.optJSONObject(i) ?: continue
            val t = r.optString("logged_at")
            // The first ten characters are the date part of a "yyyy-MM-ddTHH:mm:ss" timestamp; a
            // shorter string is used whole.
            val day = t.take(10)
            // Day header whenever the date part of logged_at changes
            if (day != prevDate) {
                prevDate = day
                T(
                    day,
                    fontSize = 13.sp,
                    color = YaxColor.brandDark,
                    modifier = Modifier.padding(top = if (i == 0) 2.dp else 12.dp, bottom = 2.dp),
                    weight = FontWeight.SemiBold
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp)
            ) {
                // take(16).takeLast(5) keeps characters 12 to 16, the "HH:mm" part of a
                // "yyyy-MM-ddTHH:mm:ss" timestamp.
                T(
                    t.take(16).takeLast(5),
                    fontSize = 13.sp,
                    color = YaxColor.ink3,
                    modifier = Modifier.width(46.dp),
                    weight = FontWeight.SemiBold
                )

                Column(modifier = Modifier.weight(1f)) {
                    T(
                        fmtValue(selectedType.value, r),
                        fontSize = 16.sp,
                        color = YaxColor.ink,
                        weight = FontWeight.SemiBold
                    )

                    if (r.optString("note").isNotBlank()) T(
                        r.optString("note"),
                        fontSize = 12.sp,
                        color = YaxColor.ink2
                    )
                }
                T(
                    "删除",
                    fontSize = 13.sp,
                    color = YaxColor.red,
                    modifier = Modifier.tap {
                        // Stores this row's own record, not a copy, for the delete step.
                        pendingDelete.value = r
                    }
                )
            }

            if (i < n - 1) YaxDivider()
        }
    }
}
