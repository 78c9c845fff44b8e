package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * Same size, colour and fourth argument as BindRowButton.
 */
@Composable
internal fun RowScope.ShareWechatRowButton() {
    T("\u53d1\u5230\u5fae\u4fe1", 15.sp, YaxColor.BrandDark, true)
}
