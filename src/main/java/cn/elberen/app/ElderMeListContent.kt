/*
 * Lays out the elder profile menu as four rows; the first three navigate with routes of the form
 * section/me/我, and the last sets showAbout to true.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.elberen.app.ui.ListRow
import cn.elberen.app.ui.YaxIcons

// ColumnScope 作为 invoke 接收者，函数体未使用 scope。
class ElderMeListContent(
    private val onNav: (String) -> Unit,
    private val showAbout: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        ListRow(YaxIcons.history, "我的服药记录", "就诊时给医生看", onClick = { onNav("history/me/我") })
        ListRow(YaxIcons.heartPulse, "我的健康记录", "血压血糖体重", onClick = { onNav("health/me/我") })
        ListRow(YaxIcons.chat, "问药师", "吃药问题问 TA", onClick = { onNav("ask/me/我") })
        // divider = false drops the separator under this final row, and the trailing lambda is its
        // click handler.
        ListRow(YaxIcons.info, "关于药安心", "版本与免责声明", divider = false) { showAbout.value = true }
    }
}
