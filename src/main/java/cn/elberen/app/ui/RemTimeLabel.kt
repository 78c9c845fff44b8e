/*
 * Hands a reminder row's time to T with fixed styling and padding.
 */
package cn.elberen.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- 提醒行的时间标签 ---

@Composable
fun RemTimeLabel(r: RemRow) {
    // Size 16 sp and ink color are fixed; padding adds 14 dp on each side and 6 dp above and
    // below.
    T(
        r.time, 16.sp, YaxColor.ink, true,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
    )
}
