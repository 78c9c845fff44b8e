/*
 * Draws the login form in a column, using state that the caller owns and passes in as mutable
 * holders. The tabs set the login mode, and that mode decides whether the code row or the password
 * field is drawn. The login button checks the inputs first. It then sends one request in the
 * caller's scope and uses the busy flag to stop a second request from starting. The reset link
 * moves the user to the reset page and carries the typed phone number across.
 */
package cn.elberen.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.FieldLabel
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxInput
import cn.elberen.app.ui.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Login card body: SMS/password tabs, phone and code/password inputs, login button and error line.
@Composable
internal fun ColumnScope.LoginScreenCardContent(
    scope: CoroutineScope,
    ctx: Context,
    onGoHome: (String) -> Unit,
    loginBySms: MutableState<Boolean>,
    err: MutableState<String>,
    phone: MutableState<String>,
    code: MutableState<String>,
    countdown: MutableIntState,
    pwd: MutableState<String>,
    rstPhone: MutableState<String>,
    page: MutableState<AuthPage>,
    busy: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(YaxColor.InputBg, RoundedCornerShape((14).dp))
            .padding((4).dp)
    ) {
        // Each pair links a mode value to its tab label; true is the SMS tab, and a tab counts as
        // selected when its value equals the current mode.
        for ((active, label) in listOf(true to "短信登录", false to "密码登录")) {
            val selected = loginBySms.value == active
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (selected) YaxColor.Card else Color.Transparent,
                        RoundedCornerShape((11).dp)
                    )
                    .tap {
                        // Clears the error when the tab changes, so a message from the other mode
                        // does not stay on screen.
                        loginBySms.value = active
                        err.value = ""
                    }
                    .padding(vertical = (10).dp),
                contentAlignment = Alignment.Center
            ) {
                T(
                    label, fontSize = (15).sp,
                    color = if (selected) YaxColor.BrandDark else YaxColor.Ink3,
                    bold = selected
                )
            }
        }
    }
    FieldLabel(label = "手机号")
    YaxInput(
        value = phone.value,
        onValueChange = { phone.value = it },
        placeholder = "请输入11位手机号",
        number = true
    )
    // Only the active mode's input is drawn; the other mode's text stays in its state but is not
    // sent.
    if (loginBySms.value) {
        FieldLabel(label = "短信验证码")
        CodeRow(
            scope = scope, ctx = ctx, countdown = countdown, err = err,
            code = code.value, onCodeChange = { code.value = it },
            phone = phone.value, scene = "login"
        )
    } else {
        FieldLabel(label = "密码")
        YaxInput(
            value = pwd.value,
            onValueChange = { pwd.value = it },
            placeholder = "请输入密码", password = true
        )
        T(
            text = "忘记密码？", fontSize = (13).sp, color = YaxColor.BrandDark, bold = true,
            modifier = Modifier
                .align(Alignment.End)
                .padding(top = (8).dp)
                .tap {
                    // Copies the typed phone into the reset page's state, so the user does not
                    // have to type it again there.
                    rstPhone.value = phone.value
                    page.value = AuthPage.RESET; err.value = ""
                }
        )
    }
    Spacer(Modifier.height((16).dp))
    PrimaryButton(
        text = "登  录",
        onClick = onClick@{
            err.value = ""
            // The trimmed phone must be 1 followed by exactly ten digits. For example, "
            // 13800138000 " passes, but "23800138000" or a ten-digit number fails.
            if (!"^1\\d{10}$".toRegex().matches(phone.value.trim())) {
                err.value = "请输入正确的11位手机号"
                return@onClick
            }
            // This check comes after the phone check, so a bad number still shows its error while
            // a request runs. With a valid number, taps during a request are ignored.
            if (busy.value) return@onClick
            // Only the trimmed length is checked: "123456 " passes, "12345" fails, and letters are
            // not rejected here.
            if (loginBySms.value && code.value.trim().length != 6) {
                err.value = "请输入6位短信验证码"
                return@onClick
            }
            // Any non-blank password is accepted, and it is sent without trimming.
            if (!loginBySms.value && pwd.value.isBlank()) {
                err.value = "请输入密码"
                return@onClick
            }
            // Set before launching, so the button turns disabled and any tap that still gets
            // through stops at the busy check above.
            busy.value = true
            scope.launch(
                block = {
                    try {
                        // A failure shows the server's error text (or Api's network message).
                        val r = when {
                            loginBySms.value -> apiPost("/api/auth/login-sms",
                                JSONObject().put("phone", phone.value).put("code", code.value.trim()))
                            else -> apiPost("/api/auth/login-password",
                                JSONObject().put("phone", phone.value).put("password", pwd.value))
                        }
                        // Saves the session, syncs reminders and goes to the home of the user's role.
                        if (r.ok) afterLogin(ctx, onGoHome, r.data) else err.value = r.err
                    } finally {
                        // Runs on success, failure or cancellation, so the button never stays
                        // disabled.
                        busy.value = false
                    }
                }
            )
        },
        enabled = !busy.value, fontSize = (19).sp
    )
    // An empty or blank error hides the line completely, so the layout only grows when there is a
    // message.
    if (err.value.isNotBlank())
        T(
            text = err.value, color = YaxColor.Red, fontSize = (14).sp,
            modifier = Modifier.padding(top = (8).dp)
        )
}
