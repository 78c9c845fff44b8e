/*
 * Passes one fixed string to T at 15.sp in YaxColor.Ink2, leaving out the fourth argument.
 */
package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

@Composable
internal fun ConfirmLogoutText() {
    T("\u786e\u5b9a\u9000\u51fa\u767b\u5f55\u5417\uff1f", 15.sp, YaxColor.Ink2)
}
