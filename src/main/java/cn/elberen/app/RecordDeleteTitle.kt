/*
 * A top-level composable with no receiver, passing the same arguments to T as
 * FamilyScreensLambdas' lambda-7 but as its own instance.
 */
package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

internal val recordDeleteTitle: @Composable () -> Unit = {
    T("删除这条记录？", 17.sp, YaxColor.ink, true)
}
