/*
 * Row-scoped composable passing one fixed string to T at 15.sp in YaxColor.Red, with true.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

@Composable
internal fun RowScope.LogoutRowButton() {
    T("\u9000\u51fa", 15.sp, YaxColor.Red, true)
}
