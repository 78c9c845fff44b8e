package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * Identical text, size and colour to CancelRowButton.
 */
@Composable
internal fun RowScope.CreateCancelRowButton() {
    T("\u53d6\u6d88", 15.sp, YaxColor.Ink2)
}
