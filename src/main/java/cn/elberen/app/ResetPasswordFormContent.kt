/*
 * Lays out the reset-password form inside a column, reading and writing only caller-owned state
 * holders, so the values outlive this composable. The button validates in a fixed order (phone,
 * code, password rule, confirmation), and the first failure writes err and stops. Only when every
 * check passes and no request is running is resetPassword launched in the caller's scope, with the
 * states it may update.
 */
package cn.elberen.app

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.FieldLabel
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxInput

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 重置密码卡片内容：先用短信验证码验证身份，再设置新密码。
@Composable
internal fun ColumnScope.ResetPasswordFormContent(
    scope: CoroutineScope,
    ctx: Context,
    rstPhone: MutableState<String>,
    rstCode: MutableState<String>,
    countdown: MutableIntState,
    err: MutableState<String>,
    rstPwd: MutableState<String>,
    rstPwd2: MutableState<String>,
    busy: MutableState<Boolean>,
    phone: MutableState<String>,
    loginBySms: MutableState<Boolean>,
    page: MutableState<AuthPage>,
) {
    T("用短信验证码证明是您本人，然后设一个新密码。", 13.sp, YaxColor.ink2)
    FieldLabel("手机号")
    YaxInput(rstPhone.value, { newVal: String -> rstPhone.value = newVal }, "请输入11位手机号", center = true)
    FieldLabel("短信验证码")
    // CodeRow shares countdown and err with this form and gets the phone as typed, before
    // trimming.
    CodeRow(scope, ctx, countdown, err, rstCode.value, { newVal: String -> rstCode.value = newVal }, rstPhone.value, "reset")
    FieldLabel("新密码")
    YaxInput(rstPwd.value, { newVal: String -> rstPwd.value = newVal }, "至少8位，含字母和数字", password = true)
    FieldLabel("确认新密码")
    YaxInput(rstPwd2.value, { newVal: String -> rstPwd2.value = newVal }, "再输一遍新密码", password = true)
    Spacer(Modifier.height(16.dp))
    PrimaryButton("重置密码", {
        // Cleared first so an old message does not outlive a press that now passes.
        err.value = ""
        val trimmedPhone = rstPhone.value.trim()
        // The trimmed value must be 11 digits starting with 1, so " 13800138000 " passes and
        // "23800138000" fails.
        if (!Regex("^1\\d{10}$").matches(trimmedPhone)) {
            err.value = "请输入正确的11位手机号"
        } else if (rstCode.value.trim().length != 6) {
            err.value = "请输入6位短信验证码"
        } else {
            val newPwd = rstPwd.value
            // 新密码：至少 8 位，且同时含字母和数字
            val pwdOk = newPwd.length >= 8 && newPwd.any { it.isLetter() } && newPwd.any { it.isDigit() }
            if (!pwdOk) {
                err.value = "新密码至少8位，且要同时包含字母和数字"
            } else if (rstPwd.value != rstPwd2.value) {
                err.value = "两次输入的新密码不一致"
            } else {
                // While busy, a press that passes validation launches nothing, and the button is
                // also disabled through its last argument.
                if (!busy.value) scope.launch { resetPassword(ctx, busy, rstPhone, rstCode, rstPwd, phone, loginBySms, page, err) }
            }
        }
    }, Modifier, 18.sp, !busy.value)
    if (err.value.isNotBlank()) T(err.value, 14.sp, YaxColor.red, modifier = Modifier.padding(top = 8.dp))
}
