/*
 * A Row-scoped composable with the same T arguments as FamilyScreensLambdas' lambda-9, kept as a
 * separate instance.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

internal val skipMedsLabel: @Composable RowScope.() -> Unit = {
    T("不用了", 15.sp, YaxColor.ink2)
}
