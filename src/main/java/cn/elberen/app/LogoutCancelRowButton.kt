package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * Identical to CancelRowButton; all three cancel buttons share one style.
 */
@Composable
internal fun RowScope.LogoutCancelRowButton() {
    T("\u53d6\u6d88", 15.sp, YaxColor.Ink2)
}
