/*
 * A composable with no receiver that passes its string, 17.sp, YaxColor.ink and true to T, so it
 * can be used outside any scope.
 */
package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

internal val recordMedsTitle: @Composable () -> Unit = {
    T("病历里提到的药", 17.sp, YaxColor.ink, true)
}
