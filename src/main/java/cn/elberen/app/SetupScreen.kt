/*
 * Shows a one-time sign-in flow opened from a shared link, driven by a single string state that
 * picks which view the column renders. The starting state comes from the parameters. In "loading",
 * a one-shot effect fetches the name tied to the link token and moves to "confirm" or "fail".
 * Confirming posts the token together with device fields, stores the returned session, runs
 * ReminderSync and moves to "ok". "notme" only changes local state, and any unmatched state
 * renders the failure view.
 */
package cn.elberen.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.HomeHeader
import cn.elberen.app.ui.LoadingBox
import cn.elberen.app.ui.GhostButton
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.YaxCard
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxIcon
import cn.elberen.app.ui.YaxIcons
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun SetupScreen(linkToken: String, opened: Boolean, onOpenApp: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The opened flag is checked before the token, so an already signed-in phone shows the ready
    // view even with a blank token. For example, opened=false with linkToken="  " gives "fail",
    // while a non-blank token gives "loading".
    var state by remember { mutableStateOf(if (opened) "open" else if (linkToken.isBlank()) "fail" else "loading") }
    var elderName by remember { mutableStateOf("") }
    // The message is preset only for a blank token. Every other failure message comes from the
    // server response (r.err).
    var failMsg by remember { mutableStateOf(if (linkToken.isBlank()) "链接不完整，请让家人重新发一次" else "") }

    // Keyed on Unit, so the effect runs once when the screen enters composition and not again on
    // state changes.
    LaunchedEffect(Unit) {
        // Starting states other than "loading" ("open" or "fail") skip the fetch entirely.
        if (state != "loading") return@LaunchedEffect
        val r = apiGet("/api/auth/setup-info?token=$linkToken")
        // Only elder_name is read here. optString yields an empty string if the field is absent,
        // so the confirm view may then show a blank name.
        if (r.ok) { elderName = r.data.optString("elder_name"); state = "confirm" }
        else { failMsg = r.err; state = "fail" }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(YaxColor.bg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 18.dp)
    ) {
        // Unlisted state values, including "fail", fall through to the else branch.
        when (state) {
            "loading" -> { HomeHeader("药安心", "正在打开…"); LoadingBox() }

            "confirm" -> {
                HomeHeader("药安心", "您的孩子为您准备好了")
                YaxCard(padding = 22.dp) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        T(elderName, fontSize = 30.sp, color = YaxColor.brandDark, bold = true)
                        T(
                            "请问这是您吗？", fontSize = 18.sp, color = YaxColor.ink, bold = true,
                            modifier = Modifier.padding(top = 6.dp, bottom = 16.dp)
                        )
                        PrimaryButton("是我，开始使用", {
                            // The scope comes from rememberCoroutineScope, so the request is
                            // cancelled if this screen leaves composition.
                            scope.launch {
                                val body = JSONObject().put("token", linkToken)
                                val deviceBody = Dev.body(ctx)
                                // Device fields are copied over the body after the token is set.
                                // Because JSONObject.put replaces existing keys, a device field
                                // named "token" would overwrite the link token.
                                deviceBody.keys().forEach { k -> body.put(k, deviceBody[k]) }
                                val r = apiPost("/api/auth/setup-confirm", body)
                                if (r.ok) {
                                    // A response without a user object stores an empty one. The
                                    // state becomes "ok" only after both the save and
                                    // ReminderSync.run have returned.
                                    Session.save(ctx, r.data.optString("token"), r.data.optJSONObject("user") ?: JSONObject())
                                    ReminderSync.run(ctx)
                                    state = "ok"
                                } else { failMsg = r.err; state = "fail" }
                            }
                        }, fontSize = 21.sp)
                        Spacer(Modifier.height(10.dp))
                        // Declining sends nothing to the server; it only switches to the
                        // reassurance view.
                        GhostButton("不是我", onClick = { state = "notme" })
                    }
                }
                T(
                    "确认是您本人才会使用；如果不是给您的，直接关闭就可以，不会有任何影响。",
                    fontSize = 13.sp, color = YaxColor.ink2, center = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp).padding(top = 12.dp)
                )
            }

            "notme" -> {
                HomeHeader("药安心", "没关系，什么都没发生")
                YaxCard(padding = 20.dp) {
                    T(
                        "这个链接是孩子为 $elderName 准备的。您没有确认，所以没有登录、也没有留下任何信息，直接关闭就好。",
                        fontSize = 16.sp, color = YaxColor.ink
                    )
                }
            }

            "ok", "open" -> {
                // "ok" and "open" share this view. Only the headline line below differs, depending
                // on whether the sign-in just happened.
                HomeHeader("药安心", "可以用了！")
                YaxCard(padding = 22.dp) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        YaxIcon(YaxIcons.checkCircle, 54.dp, YaxColor.green)
                        T(
                            if (state == "ok") "$elderName，以后不用再登录" else "这台手机已经登录好啦",
                            fontSize = 19.sp, color = YaxColor.ink, bold = true, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                        )
                        T("点桌面上的「药安心」图标就能用", fontSize = 15.sp, color = YaxColor.ink2)
                        Spacer(Modifier.height(14.dp))
                        // What opening the app means is decided by the caller through onOpenApp.
                        PrimaryButton("打开药安心", onOpenApp, fontSize = 20.sp)
                    }
                }
            }

            else -> {
                HomeHeader("药安心", "这个链接不能用了")
                YaxCard(padding = 20.dp) {
                    // failMsg holds either the preset blank-link text or the server's error
                    // string.
                    T(failMsg, fontSize = 16.sp, color = YaxColor.ink)
                    Spacer(Modifier.height(8.dp))
                    T("请让孩子重新发一条新链接给您。", fontSize = 15.sp, color = YaxColor.ink2)
                }
            }
        }
    }
}
