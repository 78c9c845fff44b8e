package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/** 关于药安心 */
val aboutTitle: @Composable () -> Unit = { T("关于药安心", 17.sp, YaxColor.Ink, true) }
