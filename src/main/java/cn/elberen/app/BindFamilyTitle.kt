package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * Same 17.sp, Ink and true styling as FamilyAccountTitle.
 */
@Composable
internal fun BindFamilyTitle() {
    T("\u7ed1\u5b9a\u5bb6\u4eba", 17.sp, YaxColor.Ink, true)
}
