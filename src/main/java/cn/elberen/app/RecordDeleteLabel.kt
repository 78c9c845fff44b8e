package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * Row-scoped "delete" label.
 */
internal val recordDeleteLabel: @Composable RowScope.() -> Unit = {
    T("删除", 15.sp, YaxColor.red, true)
}
