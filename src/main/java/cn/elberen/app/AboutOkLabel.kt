/*
 * Row-scoped composable content passing a fixed label, 15 sp size, YaxColor.BrandDark and true to
 * T.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

val aboutOkLabel: @Composable RowScope.() -> Unit = { T("知道了", 15.sp, YaxColor.BrandDark, true) }
