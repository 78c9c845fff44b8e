/*
 * Passes one fixed string to T with the same 17.sp, Ink and true as FamilyAccountTitle.
 */
package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

@Composable
internal fun LogoutTitle() {
    T("\u9000\u51fa\u767b\u5f55", 17.sp, YaxColor.Ink, true)
}
