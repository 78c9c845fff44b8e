package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/** 说明如何回到应用的提示文字 */
val returnHint: (@Composable () -> Unit)? =
    { T("别担心：下次打开药安心，在登录页点一下「是我，进入」就能回来。", 15.sp, YaxColor.Ink2) }
