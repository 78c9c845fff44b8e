package cn.elberen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

/**
 * Heading with no receiver.
 */
internal val addRecordTitle: @Composable () -> Unit = {
    T("记一笔医嘱 / 病历", 17.sp, YaxColor.ink, true)
}
