/*
 * Builds a scrollable detail screen for one elder from three GET requests keyed by elderId:
 * today's doses, the medicine cards and the bound devices. All three reload whenever the shared
 * refreshTick counter changes. The today section, the device list and the medicine dialog each get
 * that counter, so their actions can trigger a reload by bumping it. Tapping a card opens
 * MedDialog. A generated setup link is stored in setupLinkUrl, which both opens the link dialog
 * and is handed to the revoke and send helpers.
 */
package cn.elberen.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.GhostButton
import cn.elberen.app.ui.HomeHeader
import cn.elberen.app.ui.ListRow
import cn.elberen.app.ui.MedDialog
import cn.elberen.app.ui.SectionTitle
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxCard
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxDivider
import cn.elberen.app.ui.YaxIcons
import cn.elberen.app.ui.tap

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/** 一位家人的详情：今天吃药、药盒（可管理）、设备、开通链接、记录入口。 */
@Composable
fun FamilyDetailScreen(elderId: String, elderName: String, onNav: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Tts instance is remembered so it survives recomposition, and its errors surface as long
    // toasts.
    val tts = remember { Tts(ctx).apply { onError = { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() } } }
    // DisposableEffect(Unit) runs once when the screen enters composition, and the result from
    // FamilyDetailTtsDisposable handles cleanup when it leaves.
    DisposableEffect(Unit) { FamilyDetailTtsDisposable(tts) }
    // Incrementing refreshTick restarts the LaunchedEffect below and reloads all three sections.
    val refreshTick = remember { mutableIntStateOf(0) }
    val today = remember { mutableStateOf<JSONObject?>(null) }
    val devices = remember { mutableStateOf<JSONObject?>(null) }
    val setupLinkUrl = remember { mutableStateOf<String?>(null) }
    var cards by remember { mutableStateOf(JSONArray()) }
    var open by remember { mutableStateOf<JSONObject?>(null) }
    // The three requests run one after another in one coroutine, and a new tick cancels and
    // restarts them. A failed request leaves the previous value in place, so a reload error keeps
    // showing older data instead of clearing it.
    LaunchedEffect(refreshTick.intValue) {
        apiGet("/api/today?elder_id=$elderId").let { if (it.ok) today.value = it.data }
        // A response without a cards array becomes an empty list, which shows the empty-state text
        // below.
        apiGet("/api/cards?elder_id=$elderId").let { if (it.ok) cards = it.data.optJSONArray("cards") ?: JSONArray() }
        apiGet("/api/family/elders/$elderId/devices").let { if (it.ok) devices.value = it.data }
    }
    Column(Modifier.fillMaxSize().background(YaxColor.bg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
        HomeHeader(elderName, "今天吃药、药盒和设备，都在这里帮 TA 管", onBack)
        YaxCard { FamilyDetailTodaySection(today, elderId, refreshTick) }
        YaxCard {
            SectionTitle("${elderName}的药盒")
            if (cards.length() == 0) T("还没有用药卡", 14.sp, YaxColor.ink2)
            for (i in 0 until cards.length()) {
                // Entries that are not JSON objects are skipped and get no row.
                val c = cards.optJSONObject(i) ?: continue
                if (i > 0) YaxDivider(Modifier.padding(top = 10.dp))
                // Each row captures its own card c, so a tap opens that card even after the list
                // reloads.
                Column(Modifier.fillMaxWidth().padding(top = 10.dp).tap { open = c }) {
                    T(c.optString("drug_name"), 16.sp, YaxColor.ink, true)
                    // Condition and dosage are joined with a middle dot, and blank parts are
                    // dropped. A blank condition with dosage "x" gives just "x", and two blanks
                    // give no subtitle line.
                    val sub = listOf(c.optString("condition"), c.optString("dosage_per_time")).filter { it.isNotBlank() }.joinToString(" · ")
                    if (sub.isNotBlank()) T(sub, 13.sp, YaxColor.ink2)
                }
            }
        }
        // A FamilyDetailDeviceList is built on each recomposition and invoked at once with the
        // card's ColumnScope. It reads devices itself, so it shows a spinner until the device
        // request succeeds.
        YaxCard { FamilyDetailDeviceList(devices, scope, elderId, refreshTick)(this) }
        YaxCard {
            SectionTitle("开通链接")
            T("TA 换手机或没装好时，发一个新链接给 TA；旧链接不想让人用就作废", 13.sp, YaxColor.ink2)
            Box(Modifier.padding(top = 10.dp)) {
                GhostButton("生成开通链接", {
                    scope.launch {
                        val r = apiPost("/api/family/setup-link", JSONObject().put("elder_id", elderId))
                        // A failed request clears setupLinkUrl, which closes any open link dialog,
                        // and shows the error as a short toast.
                        setupLinkUrl.value = if (r.ok) r.data.optString("url") else null
                        if (!r.ok) Toast.makeText(ctx, r.err, Toast.LENGTH_SHORT).show()
                    }
                })
            }
            // Revoking runs in the screen's scope and gets the same setupLinkUrl state that drives
            // the link dialog.
            T("作废链接", 14.sp, YaxColor.red, true, modifier = Modifier.padding(top = 10.dp).tap { scope.launch { revokeSetupLink(elderId, ctx, setupLinkUrl) } })
        }
        YaxCard {
            // Each route carries elderId and elderName as path segments after the route name.
            ListRow(YaxIcons.history, "${elderName}的服药记录", "按天看、看日历") { onNav("history/$elderId/$elderName") }
            ListRow(YaxIcons.heartPulse, "${elderName}的健康记录", "血压血糖体重") { onNav("health/$elderId/$elderName") }
            ListRow(YaxIcons.chat, "问药师", "问问 TA 的药") { onNav("ask/$elderId/$elderName") }
            ListRow(YaxIcons.pill, "帮 TA 录一种新药", "拍药盒、打字或手填") { onNav("addmed/$elderId/$elderName") }
        }
    }
    // MedDialog is drawn outside the scrolling Column. One callback bumps refreshTick to reload
    // every section, and the other clears open to close the dialog.
    open?.let { MedDialog(it, true, tts, { refreshTick.intValue++ }, { open = null }) }
    // The link dialog stays up while setupLinkUrl is non-null. Both dismiss paths set it back to
    // null, and SendSetupLinkButton is handed the same state.
    setupLinkUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { setupLinkUrl.value = null },
            confirmButton = { SendSetupLinkButton(elderName, url, ctx, setupLinkUrl)() },
            dismissButton = { TextButton(onClick = { setupLinkUrl.value = null }) { Text("关闭") } },
            title = { T("给${elderName}的开通链接", 17.sp, YaxColor.ink, true) },
            text = { T(url, 14.sp, YaxColor.ink) },
        )
    }
}
