/*
 * Builds the family-member side of the app. FamilyHome hosts a bottom bar that switches among
 * three tabs through a saved page index, and it hands FamilyHomeTab the shared refreshTick and a
 * single Tts instance. FamilyElders loads the bound elders and shows each one's progress with
 * remind and praise actions. It also opens dialogs for binding by code and for creating an account
 * with a setup link. FamilyMine reuses the elder-side today and card views for the user's own
 * medicines. FamilyMe shows the profile, entry rows, account care and a confirmed logout.
 */
package cn.elberen.app

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.ChipBtn
import cn.elberen.app.ui.EmptyState
import cn.elberen.app.ui.GhostButton
import cn.elberen.app.ui.HomeHeader
import cn.elberen.app.ui.LoadingBox
import cn.elberen.app.ui.NudgeChipRemind
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.T
import cn.elberen.app.ui.TodayProgressText
import cn.elberen.app.ui.YaxCard
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxIcon
import cn.elberen.app.ui.YaxIcons
import cn.elberen.app.ui.YaxInput
import cn.elberen.app.ui.praiseSendLabel
import cn.elberen.app.ui.praiseCancelLabel
import cn.elberen.app.ui.submitPraise
import cn.elberen.app.ui.tap

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/** 子女首页：家人 / 我的药 / 我的 三个页签。 */
@Composable
fun FamilyHome(onNav: (String) -> Unit, onLogout: () -> Unit, onDemoSwitch: (String) -> Unit) {
    val ctx = LocalContext.current
    // The Tts instance is remembered across recompositions, and its errors surface as long toasts.
    val tts = remember { Tts(ctx).apply { onError = { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() } } }
    // The result from FamilyHomeTtsDisposable handles cleanup when FamilyHome leaves composition.
    DisposableEffect(Unit) { FamilyHomeTtsDisposable(tts) }
    // rememberSaveable keeps the selected tab across configuration changes and process recreation.
    // The value 0 is the first entry of the list below.
    var page by rememberSaveable { mutableStateOf(0) }
    // refreshTick uses plain remember, so unlike page it starts again at 0 after recreation.
    val refreshTick = remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(YaxColor.bg)) {
        // weight(1f) gives the tab all the height left above the navigation bar.
        Box(Modifier.weight(1f)) { FamilyHomeTab(page, onNav, tts, onLogout, onDemoSwitch, refreshTick) }
        NavigationBar(containerColor = YaxColor.card) {
            // The list index is the page number, so reordering these entries changes which tab
            // each index opens.
            listOf("家人" to YaxIcons.users, "我自己" to YaxIcons.pill, "我的" to YaxIcons.user).forEachIndexed { i, (label, icon) ->
                NavigationBarItem(page == i, { page = i }, { YaxIcon(icon, 22.dp, if (page == i) YaxColor.brandDark else YaxColor.ink2) },
                    label = { T(label, 12.sp, if (page == i) YaxColor.brandDark else YaxColor.ink2) })
            }
        }
    }
}

/** 绑定的家人：今天吃药进度、提醒、鼓励；绑定家人、帮家人开账号。 */
@Composable
fun FamilyElders(tick: Int, onNav: (String) -> Unit, onRefresh: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // data stays null until the first success, while failed reflects only the latest attempt.
    var failed by remember { mutableStateOf(false) }
    var showBind by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    var praiseTo by remember { mutableStateOf<JSONObject?>(null) }
    // Because data is only set on success, a failed refetch keeps showing the old list. failed
    // matters only while data is still null.
    LaunchedEffect(tick) {
        val r = apiGet("/api/family/elders")
        failed = !r.ok
        if (r.ok) data = r.data
    }
    Column(Modifier.fillMaxSize().background(YaxColor.bg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
        HomeHeader("我的家人", "看看家人今天吃药了没，点一位看详情")
        val d = data
        // With no data yet, a failed load shows a retry link that calls onRefresh; otherwise a
        // spinner shows.
        if (d == null) {
            if (failed) YaxCard {
                FamilyScreensLambdas.eldersLoadFailedText()
                T("点这里重试", 14.sp, YaxColor.brandDark, true, modifier = Modifier.padding(top = 8.dp).tap { onRefresh() })
            } else LoadingBox()
        } else {
            // A response without an elders array is treated as empty and shows the empty-state
            // card.
            val elders = d.optJSONArray("elders") ?: JSONArray()
            if (elders.length() == 0) YaxCard { EmptyState(YaxIcons.users, "还没有绑定家人", "用家人的绑定码绑定，或帮家人开个账号") }
            for (i in 0 until elders.length()) {
                // Entries that are not JSON objects are skipped.
                val e = elders.optJSONObject(i) ?: continue
                val id = e.optString("id")
                val name = e.optString("name")
                val total = e.optInt("total")
                val done = e.optInt("done")
                YaxCard {
                    // Only this name row navigates to detail/id/name, so taps on the chip row
                    // below do not open the detail screen.
                    Row(Modifier.fillMaxWidth().tap { onNav("detail/$id/$name") }, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            T(name, 18.sp, YaxColor.ink, true)
                            // A total of 0 means nothing is scheduled today.
                            T(if (total == 0) "今天没有安排吃药" else "今天吃药进度", 13.sp, YaxColor.ink2)
                        }
                        // The last argument marks the day complete only when at least one dose
                        // exists and done has reached total. For example, 3 of 3 is complete, but
                        // 0 of 0 is not.
                        TodayProgressText(done, total, false, total > 0 && done >= total)
                    }
                    FamilyScreensLambdas.columnGap(this)
                    Row {
                        // busy is remembered per card position within the loop. The chip keeps its
                        // busy label until the state handed to NudgeChipRemind is set back to
                        // false.
                        val busy = remember { mutableStateOf(false) }
                        Box(Modifier.weight(1f).padding(end = 6.dp)) {
                            ChipBtn(if (busy.value) "提醒中…" else "提醒吃药", {
                                // The busy check drops repeated taps, so only one reminder request
                                // runs per card at a time.
                                if (!busy.value) { busy.value = true; scope.launch { NudgeChipRemind(id, ctx, name, busy)() } }
                            }, Modifier.fillMaxWidth(), false)
                        }
                        // Setting praiseTo to this elder opens the praise dialog further down.
                        Box(Modifier.weight(1f).padding(start = 6.dp)) { ChipBtn("鼓励一下", { praiseTo = e }, Modifier.fillMaxWidth(), false) }
                    }
                }
            }
        }
        Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { PrimaryButton("绑定家人", { showBind = true }) }
        Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { GhostButton("帮家人开账号（TA 没有手机号也行）", { showCreate = true }) }
    }

    // The dialog fields are remembered inside the if, so closing the dialog discards them and
    // reopening starts empty.
    if (showBind) {
        val code = remember { mutableStateOf("") }
        val relation = remember { mutableStateOf("") }
        val err = remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { showBind = false },
            confirmButton = {
                TextButton(onClick = { scope.launch { bindElderByCode(ctx, { showBind = false; onRefresh() }, code, relation, err) } }) { BindRowButton() }
            },
            dismissButton = { TextButton(onClick = { showBind = false }) { CancelRowButton() } },
            title = { BindFamilyTitle() },
            text = {
                Column {
                    T("绑定码在家人药安心的「我的」页", 14.sp, YaxColor.ink2)
                    FamilyScreensLambdas.fieldGap()
                    YaxInput(code.value, { code.value = it }, "家人的绑定码")
                    FamilyScreensLambdas.fieldGap()
                    YaxInput(relation.value, { relation.value = it }, "TA 是您的（如 爸爸、妈妈）")
                    err.value?.let { T(it, 14.sp, YaxColor.red, modifier = Modifier.padding(top = 8.dp)) }
                }
            },
        )
    }

    if (showCreate) {
        val name = remember { mutableStateOf("") }
        val relation = remember { mutableStateOf("") }
        val err = remember { mutableStateOf<String?>(null) }
        // link holds the elder's name and setup URL once an account is created. While it is null
        // the dialog shows the form, and afterwards it shows the result with share and copy
        // actions.
        val link = remember { mutableStateOf<Pair<String, String>?>(null) }
        val l = link.value
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                if (l == null) TextButton(onClick = { scope.launch { createElderSetupLink(name, relation, err, link); onRefresh() } }) {
                    T("开账号", 15.sp, YaxColor.brandDark, true)
                } else TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, l.first + "，这是孩子给您开通药安心的链接，点开后按「是我，开始使用」就行：\n" + l.second)
                    ctx.startActivity(Intent.createChooser(send, "把开账号链接发给 " + l.first))
                    showCreate = false
                }) { ShareWechatRowButton() }
            },
            dismissButton = {
                if (l == null) TextButton(onClick = { showCreate = false }) { CreateCancelRowButton() }
                else TextButton(onClick = {
                    clipboard.setText(AnnotatedString(l.second))
                    Toast.makeText(ctx, "链接已复制", Toast.LENGTH_SHORT).show()
                    showCreate = false
                }) { CopyLinkRowButton() }
            },
            title = { FamilyAccountTitle() },
            text = {
                if (l != null) T("已给${l.first}开好账号。把下面的链接发给 TA，TA 点开就能用：\n${l.second}", 14.sp, YaxColor.ink)
                else Column {
                    YaxInput(name.value, { name.value = it }, "家人的名字")
                    FamilyScreensLambdas.fieldGap()
                    YaxInput(relation.value, { relation.value = it }, "TA 是您的（如 爸爸、妈妈）")
                    err.value?.let { T(it, 14.sp, YaxColor.red, modifier = Modifier.padding(top = 8.dp)) }
                }
            },
        )
    }

    // praiseTo both opens this dialog and names the recipient. The message starts as a default
    // compliment and is trimmed before submitPraise sends it. The success callback clears praiseTo
    // to close the dialog.
    praiseTo?.let { e ->
        val msg = remember { mutableStateOf("今天按时吃药，真棒！") }
        AlertDialog(
            onDismissRequest = { praiseTo = null },
            confirmButton = { TextButton(onClick = { scope.launch { submitPraise(e.optString("id"), msg.value.trim(), { praiseTo = null }, ctx) } }, content = praiseSendLabel) },
            dismissButton = { TextButton(onClick = { praiseTo = null }, content = praiseCancelLabel) },
            title = { T("给${e.optString("name")}送上鼓励", 17.sp, YaxColor.ink, true) },
            text = { YaxInput(msg.value, { msg.value = it }, "说一句鼓励的话") },
        )
    }
}

/** 我自己的用药：今天 / 药盒，与老人页相同。 */
@Composable
fun FamilyMine(tts: Tts, tick: Int, onNav: (String) -> Unit, onRefresh: () -> Unit) {
    // cards selects the card list instead of today and is saved across recreation, so false shows
    // today first.
    var cards by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(YaxColor.bg).statusBarsPadding()) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
            Box(Modifier.weight(1f).padding(4.dp)) { ChipBtn("今天", { cards = false }, Modifier.fillMaxWidth(), !cards) }
            Box(Modifier.weight(1f).padding(4.dp)) { ChipBtn("药盒", { cards = true }, Modifier.fillMaxWidth(), cards) }
        }
        // Both views are the elder-side screens, given the same tts, tick and callbacks.
        if (cards) ElderCards(tts, tick, onNav, onRefresh) else ElderToday(tts, tick, onNav, onRefresh)
    }
}

/** 我的：记录入口、关于、演示卡、账号管理、退出登录。 */
@Composable
fun FamilyMe(onNav: (String) -> Unit, onLogout: () -> Unit, onDemoSwitch: (String) -> Unit, tick: Int, onRefresh: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val showAbout = remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(YaxColor.bg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
        // The header falls back to a fixed label when no user name is set and to an empty subtitle
        // when there is no phone.
        HomeHeader(Session.user?.name ?: "我", Session.user?.phone.orEmpty())
        // DemoCard's exit action leaves demo mode with Demo.exit before logging out.
        DemoCard(ctx, onDemoSwitch) { Demo.exit(ctx); onLogout() }
        YaxCard { FamilyMeRows(onNav, showAbout) }
        AccountCare(onLogout)
        Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { GhostButton("退出登录", { showLogout = true }, color = YaxColor.red) }
    }
    if (showAbout.value) AboutDialog { showAbout.value = false }
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            confirmButton = {
                TextButton(onClick = { scope.launch { logoutOnServer(); Session.clear(ctx); onLogout() } }) { LogoutRowButton() }
            },
            dismissButton = { TextButton(onClick = { showLogout = false }) { LogoutCancelRowButton() } },
            title = { LogoutTitle() },
            text = { ConfirmLogoutText() },
        )
    }
}
