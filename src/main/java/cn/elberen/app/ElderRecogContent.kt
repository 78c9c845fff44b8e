/*
 * Shows the recognised elder's name with two choices. Confirming hands the whole recognition
 * response and onGoHome to afterLogin. Declining stores a flag in the yax_session preferences and
 * then calls onDismiss. The elements go straight into the caller's layout scope.
 */
package cn.elberen.app

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.GhostButton
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import org.json.JSONObject

/**
 * 登录页的老人免密确认卡片：本机识别出的老人（elderRecogResp = elder-recognize 的回包，elderUser = 其中的 user）。
 * 「是我，进入」用回包里的 token 登录并进老人首页；「不是我」记下 elder_ignore，以后不再询问。
 */
@Composable
internal fun ElderRecogContent(elderUser: JSONObject, ctx: Context, elderRecogResp: JSONObject, onGoHome: (String) -> Unit, onDismiss: () -> Unit) {
    T("这台手机上次是这位长辈在用", 14.sp, YaxColor.ink2)
    T(elderUser.optString("name"), 26.sp, YaxColor.brandDark, true, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp))
    // afterLogin gets the whole response, not just elderUser.
    PrimaryButton("是我，进入", { afterLogin(ctx, onGoHome, elderRecogResp) })
    GhostButton("不是我", {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so onDismiss can run straight after.
        ctx.getSharedPreferences("yax_session", Context.MODE_PRIVATE).edit().putBoolean("elder_ignore", true).apply()
        onDismiss()
    })
}
