package cn.elberen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.GhostButton
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.SectionTitle
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxCard
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxDivider
import cn.elberen.app.ui.YaxInput
import cn.elberen.app.ui.tap
import kotlinx.coroutines.launch
import org.json.JSONArray

/** 账号与设备：没手机号时绑定手机号，我的登录设备（可移除），注销账号（注销后回登录页）。 */
@Composable
fun AccountCare(onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 绑定手机号、移除设备成功后加一，重读用户和设备列表
    val tick = remember { mutableIntStateOf(0) }
    val me = remember(tick.intValue) { Session.user } ?: return
    if (me.phone.isBlank()) YaxCard {
        SectionTitle("绑定手机号")
        T("绑定后可以用手机号登录，换手机也不怕", 14.sp, YaxColor.ink2)
        val phone = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        YaxInput(phone.value, { phone.value = it }, "手机号", number = true)
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { YaxInput(code.value, { code.value = it }, "短信验证码", number = true) }
            Box(Modifier.width(10.dp))
            GhostButton("获取验证码", { scope.launch { sendBindCode(ctx, phone) } }, fontSize = 14.sp)
        }
        PrimaryButton("绑定", { scope.launch { bindPhone(ctx, phone, code) { tick.intValue++ } } }, Modifier.padding(top = 10.dp))
    }
    val devices = remember { mutableStateOf<JSONArray?>(null) }
    LaunchedEffect(tick.intValue) { devices.value = apiGet("/api/auth/my-devices").data.optJSONArray("devices") }
    YaxCard {
        SectionTitle("我的登录设备")
        T("不认识的设备请移除（那台设备会马上退出登录）", 13.sp, YaxColor.ink2)
        val list = devices.value ?: JSONArray()
        for (i in 0 until list.length()) {
            val d = list.optJSONObject(i) ?: continue
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    T(d.optString("label").ifBlank { "未知设备" }, 15.sp, YaxColor.ink, true)
                    T("最近用：" + d.optString("last_seen").take(16), 12.sp, YaxColor.ink2)
                }
                T("移除", 14.sp, YaxColor.red, true, modifier = Modifier.tap { scope.launch { RemoveDeviceRequest(d, tick).run() } })
            }
            if (i < list.length() - 1) YaxDivider(Modifier.padding(top = 10.dp))
        }
    }
    val showDelete = remember { mutableStateOf(false) }
    YaxCard { GhostButton("注销账号", { showDelete.value = true }, fontSize = 15.sp, color = YaxColor.red) }
    if (showDelete.value) {
        // 有手机号用短信验证码；没有时长辈输入名字、家属输入密码
        val hasPhone = me.phone.isNotBlank()
        val isElder = me.role == "elder"
        val value = remember { mutableStateOf("") }
        val error = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            confirmButton = { DeleteAccountConfirmButton(scope, hasPhone, isElder, ctx, onLogout, value, error)() },
            dismissButton = { TextButton({ showDelete.value = false }) { T("再想想", 15.sp, YaxColor.ink2) } },
            title = { T("注销账号", 17.sp, YaxColor.ink, true) },
            text = {
                Column {
                    T("注销后账号和用药记录都会删除，不能恢复。", 15.sp, YaxColor.ink2)
                    if (hasPhone) Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { YaxInput(value.value, { value.value = it }, "验证码（发到 ${me.phone}）", number = true) }
                        Box(Modifier.width(10.dp))
                        GhostButton("获取", { scope.launch { SendDeleteCodeRequest(me, ctx).run() } }, fontSize = 14.sp)
                    } else Box(Modifier.padding(top = 10.dp)) {
                        YaxInput(value.value, { value.value = it }, if (isElder) "请输入您的名字：${me.name}" else "请输入登录密码", password = !isElder)
                    }
                    if (error.value.isNotBlank()) T(error.value, 14.sp, YaxColor.red, modifier = Modifier.padding(top = 6.dp))
                }
            },
        )
    }
}
