/*
 * Renders a registration form inside a caller's ColumnScope: a choice between two role cards, then
 * name, phone, SMS code, password and confirmation fields, a submit button and an error line.
 * Every value lives in MutableState objects supplied by the caller, so the UI only reads and
 * writes them. Pressing the button runs onRegister, which checks the fields in a fixed order,
 * writes the first failure to err and stops. Only when every check passes and busy is false does
 * it launch register on the supplied scope.
 */
package cn.elberen.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import cn.elberen.app.ui.YaxIcon
import cn.elberen.app.ui.YaxIcons
import cn.elberen.app.ui.YaxInput
import cn.elberen.app.ui.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; each MutableState comes from the caller, and this class only reads
 * and writes it.
 */
internal class LoginRegisterContent(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onGoHome: (String) -> Unit,
    private val regRole: MutableState<String>,
    private val regName: MutableState<String>,
    private val regPhone: MutableState<String>,
    private val regCode: MutableState<String>,
    private val countdown: MutableIntState,
    private val err: MutableState<String>,
    private val regPwd: MutableState<String>,
    private val regPwd2: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {

    @Composable
    fun ColumnScope.Content() {

        // 我是老人 / 子女
        FieldLabel("我是")
        Row(Modifier.fillMaxWidth()) {
            // Each entry pairs a role key with a (title, description) pair; the index gives the
            // first card a 6dp end gap and the second a 6dp start gap, leaving 12dp between them.
            listOf("elder" to ("老人" to "我给自己用"), "family" to ("子女" to "我陪家人用")).forEachIndexed { index, (role, labels) ->
                val (title, desc) = labels
                // A regRole value matching neither "elder" nor "family" leaves both cards
                // unselected.
                val checked = regRole.value == role
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = if (index > 0) 6.dp else 0.dp, end = if (index > 0) 0.dp else 6.dp)
                        .background(if (checked) YaxColor.Cream else YaxColor.InputBg, RoundedCornerShape(16.dp))
                        .border(if (checked) 2.dp else 0.dp, if (checked) YaxColor.Brand else Color.Transparent, RoundedCornerShape(16.dp))
                        .tap { selectRole(role, regRole) }
                        .padding(vertical = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // "elder" gets the single-user icon; any other key gets the group icon.
                    YaxIcon(
                        if (role == "elder") YaxIcons.user else YaxIcons.users,
                        size = 24.dp,
                        tint = if (checked) YaxColor.BrandDark else YaxColor.Ink3,
                    )
                    T(
                        title,
                        fontSize = 16.sp,
                        color = if (checked) YaxColor.BrandDark else YaxColor.Ink,
                        bold = checked,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    T(desc, fontSize = 12.sp, color = YaxColor.Ink3, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }

        // 姓名
        FieldLabel("姓名")
        YaxInput(
            value = regName.value,
            onValueChange = { regName.value = it },
            placeholder = "姓名（老人请填真实姓名）",
        )

        // 手机号
        FieldLabel("手机号")
        YaxInput(
            value = regPhone.value,
            onValueChange = { regPhone.value = it },
            placeholder = "手机号",
            number = true,
        )

        // 短信验证码
        FieldLabel("短信验证码")
        // CodeRow gets the current phone, the "register" purpose string, countdown and the same
        // err state the form validation writes.
        CodeRow(scope, ctx, countdown, err, regCode.value, { regCode.value = it }, regPhone.value, "register")

        // 设置密码
        FieldLabel("密码")
        YaxInput(
            value = regPwd.value,
            onValueChange = { regPwd.value = it },
            placeholder = "至少8位，含字母和数字",
            password = true,
        )

        // 确认密码
        FieldLabel("确认密码")
        YaxInput(
            value = regPwd2.value,
            onValueChange = { regPwd2.value = it },
            placeholder = "再输一遍密码",
            password = true,
        )

        Spacer(Modifier.height(16.dp))
        PrimaryButton(
            "注册并进入",
            onClick = { onRegister(scope, err, regName, regPhone, regCode, regPwd, regPwd2, busy, ctx, regRole, onGoHome) },
            fontSize = 18.sp,
            enabled = !busy.value,
        )

        // onRegister clears err to "" at the start of each attempt, which hides this line until a
        // new message is set.
        if (err.value.isNotBlank()) {
            T(err.value, fontSize = 14.sp, color = YaxColor.Red, modifier = Modifier.padding(top = 8.dp))
        }
    }

    private fun selectRole(role: String, state: MutableState<String>) {
        state.value = role
    }

    /**
     * The parameters carry the same state objects as the fields of the same names, passed in from
     * Content.
     */
    private fun onRegister(scope: CoroutineScope, err: MutableState<String>, regName: MutableState<String>, regPhone: MutableState<String>, regCode: MutableState<String>, regPwd: MutableState<String>, regPwd2: MutableState<String>, busy: MutableState<Boolean>, ctx: android.content.Context, regRole: MutableState<String>, onGoHome: (String) -> Unit) {
        err.value = ""
        // 校验：姓名、手机号、验证码、密码（含两次一致）
        if (regName.value.isBlank()) { err.value = "请填写姓名"; return }
        // The phone is trimmed, then must be 11 digits starting with 1; a 10-digit number or one
        // starting with 2 fails.
        if (!regPhone.value.trim().matches(Regex("^1\\d{10}$"))) { err.value = "请输入正确的11位手机号"; return }
        // Only the trimmed length is checked, so any six characters pass.
        if (regCode.value.trim().length != 6) { err.value = "请输入6位短信验证码"; return }
        val p = regPwd.value
        // The password is not trimmed: "abcd1234" passes, "abcdefgh" fails for lacking a digit,
        // and "abc123" fails for being shorter than 8.
        if (p.length < 8 || p.none { it.isLetter() } || p.none { it.isDigit() }) {
            err.value = "密码至少8位，且要同时包含字母和数字"; return
        }
        // This is an exact comparison, so a trailing space in either field makes them differ.
        if (p != regPwd2.value) { err.value = "两次输入的密码不一致"; return }
        // busy is checked only after validation, so tapping again during a request can still show
        // validation errors but never starts a second launch.
        if (busy.value) return

        scope.launch {
            register(ctx, busy, regPhone, regPwd, regPwd2, regName, regRole, regCode, onGoHome, err)
        }
    }
}
