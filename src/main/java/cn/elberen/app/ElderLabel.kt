/*
 * Shows the elder's name in parentheses after a fixed prefix, as a bold brand-colored label in a
 * row.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor

@Composable
internal fun RowScope.ElderLabel(elderName: String) {
    T(
        text = "老人视角（$elderName）", fontSize = (14).sp, color = YaxColor.BrandDark,
        bold = true
    )
}
