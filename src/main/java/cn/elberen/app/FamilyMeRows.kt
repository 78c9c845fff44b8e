/*
 * Adds four personal rows to a Column: three call onNav with a route, and the last sets showAbout
 * to true.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.elberen.app.ui.ListRow
import cn.elberen.app.ui.YaxIcons

@Composable
internal fun ColumnScope.FamilyMeRows(onNav: (String) -> Unit, showAbout: MutableState<Boolean>) {
    // src becomes the last segment of each route, so the first row navigates to history/me/我.
    val src = "我"
    ListRow(YaxIcons.history, "我的服药记录", "就诊时给医生看") { onNav("history/me/$src") }
    ListRow(YaxIcons.heartPulse, "我的健康记录", "血压血糖体重") { onNav("health/me/$src") }
    ListRow(YaxIcons.chat, "问药师", "吃药问题问 TA") { onNav("ask/me/$src") }
    ListRow(YaxIcons.info, "关于药安心", "版本与免责声明", chevron = false) { showAbout.value = true }
}
