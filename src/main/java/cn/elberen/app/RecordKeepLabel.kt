/*
 * Holds a row-scoped composable lambda in a value rather than a function; invoking it calls T with
 * 15.sp and YaxColor.ink2.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

internal val recordKeepLabel: @Composable RowScope.() -> Unit = {
    T("再想想", 15.sp, YaxColor.ink2)
}
