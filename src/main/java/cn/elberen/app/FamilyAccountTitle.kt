/*
 * Passes one fixed string to T at 17.sp in YaxColor.Ink with true, the styling BindFamilyTitle
 * also uses.
 */
package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

@Composable
internal fun FamilyAccountTitle() {
    T("\u5e2e\u5bb6\u4eba\u5f00\u8d26\u53f7", 17.sp, YaxColor.Ink, true)
}
