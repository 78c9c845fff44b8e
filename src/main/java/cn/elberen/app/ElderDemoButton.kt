/*
 * Renders a text button that enters demo mode for the elder role, then goes home as that role,
 * with the elder's name in the label.
 */
package cn.elberen.app

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import org.json.JSONObject

/** 老人视角：进入演示，角色 elder。 */
@Composable
fun ElderDemoButton(ctx: Context, d: JSONObject, onGoHome: (String) -> Unit, elderName: String) {
    // enterDemo is called first, then onGoHome, both with the same "elder" role string.
    TextButton(onClick = { enterDemo(ctx, d, "elder"); onGoHome("elder") }) {
        T("老人视角（$elderName）", 14.sp, YaxColor.brandDark, true)
    }
}
