/*
 * Row-scoped composable that hands one fixed escaped string to T at 15.sp in YaxColor.BrandDark,
 * with true.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

@Composable
internal fun RowScope.BindRowButton() {
    T("\u7ed1\u5b9a", 15.sp, YaxColor.BrandDark, true)
}
