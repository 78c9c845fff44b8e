package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * Ink2 with no fourth argument, matching the cancel buttons.
 */
@Composable
internal fun RowScope.CopyLinkRowButton() {
    T("\u590d\u5236\u94fe\u63a5", 15.sp, YaxColor.Ink2)
}
