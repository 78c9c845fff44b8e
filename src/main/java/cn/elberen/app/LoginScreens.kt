/*
 * Shows a timed splash that routes by the saved session's role, then a login screen that switches
 * in place between login, register and password-reset forms with a short crossfade. All form
 * fields, the error text, the busy flag and the code countdown are held once in LoginScreen and
 * passed down, so they survive page switches and are shared by the three forms. On entry the login
 * page silently asks the server to recognise an elder device and can offer a one-tap card, and a
 * demo button fetches demo accounts that are entered through enterDemo. Successful logins go
 * through afterLogin, and CodeRow handles code sending and the resend countdown for every form.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxIcons
import cn.elberen.app.ui.YaxIcon
import cn.elberen.app.ui.YaxCard
import cn.elberen.app.ui.GhostButton
import cn.elberen.app.ui.SecondaryButton
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.Section
import cn.elberen.app.ui.YaxInput
import cn.elberen.app.ui.PopIn
import cn.elberen.app.ui.T
import cn.elberen.app.ui.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 开屏：短暂品牌展示后自动路由（已登录直进各自首页，否则进入 login） */
@Composable
fun SplashScreen(onRoute: (String) -> Unit) {
    // Keyed on Unit, so the wait and routing run once when the splash enters composition; the
    // route is chosen only after the 2400 ms delay.
    LaunchedEffect(Unit) {
        delay(2400)
        val user = Session.user
        val login = Session.loggedIn
        var next = "login"
        // A logged-in user is dereferenced directly; a role other than "elder" or "family" leaves
        // next as "login".
        if (login) {
            if (user!!.role == "elder") next = "elder"
            else if (user.role == "family") next = "family"
        }
        onRoute(next)
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF5EDE0)),
        contentAlignment = Alignment.Center,
    ) {
        PopIn {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                BandAid(spec = BandSpec(width = 190.dp, breath = true))
                T("药安心", 26.sp, YaxColor.ink, bold = true, modifier = Modifier.padding(top = 12.dp))
                T("把每一盒药，翻译成老人看得懂的语言", 14.sp, YaxColor.ink2, modifier = Modifier.padding(top = 24.dp))
            }
        }
    }
}

/**
 * Traces a heart inside an s-by-s box, mirrored about x = 0.5s: from the bottom tip over the left
 * lobe to the top notch, then over the right lobe back to the tip. For s = 100 the tip is at (50,
 * 92) and the notch at (50, 16).
 */
private fun heartPath(s: Float): Path = Path().apply {
    moveTo(s * .5f, s * .92f)
    cubicTo(s * .2f, s * .68f, s * .02f, s * .5f, s * .02f, s * .3f)
    cubicTo(s * .02f, s * .10f, s * .16f, s * .0f, s * .30f, s * .0f)
    cubicTo(s * .40f, s * .0f, s * .47f, s * .06f, s * .5f, s * .16f)
    cubicTo(s * .53f, s * .06f, s * .60f, s * .0f, s * .70f, s * .0f)
    cubicTo(s * .84f, s * .0f, s * .98f, s * .10f, s * .98f, s * .30f)
    cubicTo(s * .98f, s * .50f, s * .80f, s * .68f, s * .5f, s * .92f)
    close()
}

// 飘心：hearts[i] 为第 i 颗心的上升进度，开头淡入、末段淡出
internal fun DrawScope.drawSplashHearts(hearts: FloatArray) {
    // Position and size come from the heart's index, height from its progress. With W = 400, heart
    // 0 is 18 px wide at x = 120, and heart 2 is 14.8 px wide at x = 280. y moves from 0.52H at
    // progress 0 up to 0.10H at progress 1.
    val W = size.width; val H = size.height
    var i = 0
    for (h in hearts) {
        val s = W * (0.045f - i * 0.004f)
        val x = W * (0.3f + i * 0.2f)
        val y = H * (0.52f - h * 0.42f)
        // Fades in linearly over the first 15% of progress, stays opaque, then fades out linearly
        // from 0.62 to 1. For example, h = 0.81 gives 0.19 / 0.38 = 0.5. The lower bound keeps
        // alpha from going negative if progress passes 1.
        val a = when { h < 0.15f -> h / 0.15f; h > 0.62f -> ((1f - h) / 0.38f).coerceAtLeast(0f); else -> 1f }
        // Even-index hearts are red and odd ones use the brand colour, and the fade is capped at
        // 0.75 opacity.
        val c = (if (i % 2 == 0) YaxColor.red else YaxColor.brand).copy(alpha = a * 0.75f)
        // Shifting by half the size centres each heart's box on (x, y).
        withTransform({ translate(x - s / 2, y - s / 2) }) { drawPath(heartPath(s), c) }
        i++
    }
}

/** 登录页：登录 / 注册 / 重置密码 三态切换（页内切换，不走路由） */
@Composable
fun LoginScreen(onGoHome: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held outside the Crossfade so all page state survives switching between login, register and
    // reset.
    val page = remember { mutableStateOf(AuthPage.LOGIN) }
    val loginBySms = remember { mutableStateOf(true) }
    // 登录
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val pwd = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    // A single countdown is shared by all three forms, so a code sent on one page also blocks
    // resending on the others until it reaches zero.
    val countdown = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    // 注册
    val regRole = remember { mutableStateOf("elder") }
    val regName = remember { mutableStateOf("") }
    val regPhone = remember { mutableStateOf("") }
    val regCode = remember { mutableStateOf("") }
    val regPwd = remember { mutableStateOf("") }
    val regPwd2 = remember { mutableStateOf("") }
    // 重置
    val rstPhone = remember { mutableStateOf("") }
    val rstCode = remember { mutableStateOf("") }
    val rstPwd = remember { mutableStateOf("") }
    val rstPwd2 = remember { mutableStateOf("") }
    // 老人免密确认
    var elderRecog by remember { mutableStateOf<JSONObject?>(null) }

    // 进入登录页静默识别老人
    LaunchedEffect(Unit) {
        // Recognition is skipped when a session already exists.
        if (Session.loggedIn) return@LaunchedEffect
        val r = apiPost("/api/auth/elder-recognize", Dev.body(ctx))
        // The card appears only when the server returns a user and the "elder_ignore" preference
        // is not set.
        if (r.ok && r.data.optJSONObject("user") != null &&
            !ctx.getSharedPreferences("yax_session", 0).getBoolean("elder_ignore", false)) {
            elderRecog = r.data
        }
    }

    // The back tap returns to the login page and clears the shared error. The trailing 64 dp
    // spacer offsets the back button so the title sits near the centre.
    @Composable
    fun SubTopBar(title: String) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.tap { page.value = AuthPage.LOGIN; err.value = "" }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                YaxIcon(YaxIcons.chevronLeft, 20.dp, YaxColor.ink2); T("返回", 15.sp, YaxColor.ink2)
            }
            Spacer(Modifier.weight(1f)); T(title, 17.sp, YaxColor.ink, bold = true); Spacer(Modifier.weight(1f)); Spacer(Modifier.width(64.dp))
        }
    }

    Crossfade(targetState = page.value, animationSpec = tween(180), label = "auth") { p ->
        when (p) {
            // The login page applies status bar padding itself, while the other pages get it from
            // SubTopBar.
            AuthPage.LOGIN -> Column(Modifier.fillMaxSize().background(YaxColor.bg).statusBarsPadding().verticalScroll(rememberScrollState()).imePadding()) {
                Column(Modifier.fillMaxWidth().padding(top = 40.dp, bottom = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    PopIn { BandAid(spec = BandSpec(width = 112.dp, breath = true)) }
                    T("药安心", 26.sp, YaxColor.ink, bold = true, modifier = Modifier.padding(top = 12.dp))
                    T("把每一盒药，翻译成老人看得懂的语言", 14.sp, YaxColor.ink2, modifier = Modifier.padding(top = 4.dp))
                }
                // Clearing elderRecog from the card's dismiss callback removes the card.
                elderRecog?.let { elderRecogResp ->
                    elderRecogResp.optJSONObject("user")?.let { elderUser ->
                        YaxCard(modifier = Modifier.padding(horizontal = 0.dp)) {
                            ElderRecogContent(elderUser, ctx, elderRecogResp, onGoHome) { elderRecog = null }
                        }
                    }
                }
                YaxCard(bottomMargin = 18.dp) {
                    LoginScreenCardContent(scope, ctx, onGoHome, loginBySms, err, phone, code, countdown, pwd, rstPhone, page, busy)
                }
                T("没有账号？注册新账号", 15.sp, YaxColor.brandDark, bold = true, center = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp).tap { page.value = AuthPage.REGISTER; err.value = "" })
                // These are remembered inside the login branch of the Crossfade, so they reset
                // when the page switches away and back.
                var demoBusy by remember { mutableStateOf(false) }
                var demoResult by remember { mutableStateOf<JSONObject?>(null) }
                // Taps are ignored while a request is running, and the busy flag is cleared only
                // after Dev.demo returns.
                GhostButton(if (demoBusy) "正在准备演示数据…" else "免登录演示（先看看再注册）",
                    { if (!demoBusy) { demoBusy = true; scope.launch { demoResult = Dev.demo(ctx); demoBusy = false } } },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp))
                demoResult?.let { d ->
                    val ename = (d.optJSONObject("elder")?.optJSONObject("user")?.optString("name")?.ifEmpty { null }) ?: "老人"
                    val fname = (d.optJSONObject("family")?.optJSONObject("user")?.optString("name")?.ifEmpty { null }) ?: "子女"
                    // Dismissing the dialog clears demoResult. The confirm button enters as the
                    // elder and the dismiss button as the family member.
                    AlertDialog(onDismissRequest = { demoResult = null },
                        confirmButton = { ElderDemoButton(ctx, d, onGoHome, ename) },
                        dismissButton = { FamilyDemoButton(ctx, d, onGoHome, fname) },
                        title = Singletons.DemoDialog.demoTitle,
                        text = Singletons.DemoDialog.demoText)
                }
                T("注册即表示同意：本产品仅整理药品说明书信息，不提供医疗建议，用药请遵医嘱", 12.sp, YaxColor.ink2, center = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 16.dp))
                T("医生请使用网页版 www.pharmacy-web.example 工作台", 12.sp, YaxColor.ink2, center = true,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp))
            }
            AuthPage.REGISTER -> Column(Modifier.fillMaxSize().background(YaxColor.bg).verticalScroll(rememberScrollState()).imePadding()) {
                SubTopBar("注册新账号")
                YaxCard(modifier = Modifier.padding(top = 6.dp), bottomMargin = 18.dp) {
                    with(LoginRegisterContent(scope, ctx, onGoHome, regRole, regName, regPhone, regCode, countdown, err, regPwd, regPwd2, busy)) { Content() }
                }
                T("已有账号？返回登录", 15.sp, YaxColor.brandDark, bold = true, center = true,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp).tap { page.value = AuthPage.LOGIN; err.value = "" })
            }
            AuthPage.RESET -> Column(Modifier.fillMaxSize().background(YaxColor.bg).verticalScroll(rememberScrollState()).imePadding()) {
                SubTopBar("重置密码")
                YaxCard(modifier = Modifier.padding(top = 6.dp), bottomMargin = 18.dp) {
                    ResetPasswordFormContent(scope, ctx, rstPhone, rstCode, countdown, err, rstPwd, rstPwd2, busy, phone, loginBySms, page)
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

// 登录成功后：保存会话、同步提醒、按角色进首页（登录、注册、老人识别共用）
internal fun afterLogin(ctx: Context, onGoHome: (String) -> Unit, data: JSONObject) {
    // A missing token is saved as an empty string, and a missing user as an empty object.
    Session.save(ctx, data.optString("token"), data.optJSONObject("user") ?: JSONObject())
    // 登录后同步一次提醒
    ReminderSync.run(ctx)
    // The role is read back from Session after saving, so any role other than "elder", including
    // null, routes to the family home.
    val role = Session.user?.role
    onGoHome(if (role == "elder") "elder" else "family")
}

// 验证码输入 + 获取验证码按钮（登录、注册、重置共用倒计时与错误提示）
@Composable
internal fun CodeRow(
    scope: CoroutineScope, ctx: Context, countdown: MutableIntState, err: MutableState<String>,
    code: String, onCodeChange: (String) -> Unit, phone: String, scene: String,
) {
    // 验证码发送成功后 60 秒倒计时
    fun startCountdown() {
        // Sets 60 and then decrements once per second until it reaches 0. The send button stays
        // disabled until then, which prevents a second loop from starting through the UI.
        scope.launch {
            countdown.intValue = 60
            while (countdown.intValue > 0) { delay(1000); countdown.intValue-- }
        }
    }

    fun sendCode(targetPhone: String, purpose: String) {
        // Requires 1 followed by exactly ten more digits. Anything else sets the error and sends
        // no request.
        if (!Regex("^1\\d{10}$").matches(targetPhone)) { err.value = "请先输入正确的11位手机号"; return }
        scope.launch {
            val r = apiPost("/api/auth/send-code", JSONObject().put("phone", targetPhone).put("purpose", purpose))
            // Only a successful send clears the error and starts the countdown. On failure the
            // server's error is shown and the button stays enabled, so the user can retry.
            if (r.ok) { err.value = ""; Toast.makeText(ctx, "验证码已发送，请查看手机短信", Toast.LENGTH_SHORT).show(); startCountdown() }
            else err.value = r.err
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            YaxInput(code, onCodeChange, "6位数字", number = true)
        }
        Spacer(Modifier.width(10.dp))
        // The phone is trimmed before validation, and the button is enabled only while the
        // countdown is 0.
        SecondaryButton(if (countdown.intValue > 0) "${countdown.intValue}秒后重发" else "获取验证码",
            { sendCode(phone.trim(), scene) }, Modifier.width(128.dp), 14.sp, countdown.intValue == 0)
    }
}

internal fun enterDemo(ctx: Context, d: JSONObject, perspective: String) {
    // Returns without doing anything if the chosen side or its user object is missing.
    val u = d.optJSONObject(perspective) ?: return
    val user = u.optJSONObject("user") ?: return
    Session.save(ctx, u.optString("token"), user)
    // Both demo payloads are kept as JSON strings, with an empty string when absent, alongside the
    // saved session. Because apply() is used, the write is asynchronous.
    ctx.getSharedPreferences("yax_session", Context.MODE_PRIVATE).edit()
        .putString("demo_elder", d.optJSONObject("elder")?.toString() ?: "")
        .putString("demo_family", d.optJSONObject("family")?.toString() ?: "").apply()
    Toast.makeText(ctx, "已进入演示模式，可随意体验", Toast.LENGTH_LONG).show()
}
