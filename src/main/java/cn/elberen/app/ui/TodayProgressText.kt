/*
 * Formats today's progress as done/total for T in bold; for example, 3 and 5 give "3/5".
 */
package cn.elberen.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// --- 今天进度文字（全完成变绿） ---

@Composable
fun TodayProgressText(done: Int, total: Int, big: Boolean, allDone: Boolean) {
    // Big mode uses 18 sp instead of 16 sp, and allDone switches ink to green.
    T(
        "$done/$total",
        if (big) 18.sp else 16.sp,
        if (allDone) YaxColor.green else YaxColor.ink,
        weight = FontWeight.Bold,
    )
}
