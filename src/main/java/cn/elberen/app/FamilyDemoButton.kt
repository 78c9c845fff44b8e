/*
 * Renders a text button that enters demo mode for the family role, then goes home as that role,
 * with the family member's name in the label.
 */
package cn.elberen.app

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import org.json.JSONObject

/** 子女视角：进入演示，角色 family。 */
@Composable
fun FamilyDemoButton(ctx: Context, d: JSONObject, onGoHome: (String) -> Unit, famName: String) {
    // enterDemo is called first, then onGoHome, both with the same "family" role string.
    TextButton(onClick = { enterDemo(ctx, d, "family"); onGoHome("family") }) {
        T("子女视角（$famName）", 14.sp, YaxColor.brandDark, true)
    }
}
