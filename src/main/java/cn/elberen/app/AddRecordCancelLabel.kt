package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * "Cancel" label, Row-scoped.
 */
internal val addRecordCancelLabel: @Composable RowScope.() -> Unit = {
    T("取消", 15.sp, YaxColor.ink2)
}
