package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * Needs a RowScope receiver, so it can only be called inside a Row.
 */
@Composable
internal fun RowScope.CancelRowButton() {
    T("\u53d6\u6d88", 15.sp, YaxColor.Ink2)
}
