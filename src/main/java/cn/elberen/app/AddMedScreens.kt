/*
 * Builds the add-medicine flow for one elder. It starts with a chooser that switches in place
 * between photo capture, free-text entry and a blank manual form, and ends with a confirmation
 * form that edits and saves the record. The photo and text paths collect their input and pass it,
 * together with their busy-flag holders, to recognition functions. The manual path puts an empty
 * JSONObject in PendingRec.rec and navigates to the confirm route. ConfirmMedScreen reads
 * PendingRec.rec once to seed its fields and time slots, checks the required entries, passes each
 * field's state holder to confirmMedCardSave, and shows a dialog once a saved drug name is set.
 */
package cn.elberen.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import cn.elberen.app.ui.ChipBtn
import cn.elberen.app.ui.FieldLabel
import cn.elberen.app.ui.GhostButton
import cn.elberen.app.ui.HomeHeader
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxCard
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxInput
import cn.elberen.app.ui.brandBrush
import cn.elberen.app.ui.pressScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

// ── 辅助函数：压缩图片 ─────────────────────────────────────────────────────────
// compressImageToBase64(ctx, uri)：content:// URI → 解码 → 长边 ≤1600px → JPEG q82 → Base64(NO_WRAP)
private const val MAX_PHOTOS = 3
/**
 * Runs on the IO dispatcher and returns null on any exception, or when the stream or the decode
 * yields nothing, so callers only need a null check. The first decode pass reads only dimensions.
 * The second decodes with a power-of-two inSampleSize. An exact resize then caps the long side at
 * 1600 before JPEG quality 82 and unwrapped Base64.
 */
suspend fun compressImageToBase64(ctx: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    try {
        // Reads the whole stream into memory once so both decode passes can use the same bytes; a
        // null stream gives null.
        val imageBytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds this call allocates no bitmap and only fills outWidth and
        // outHeight. If the bytes can't be parsed, both stay -1, the loop below never runs, and
        // the second decode returns null.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, opts)
        // 长边 ≤ 2400 再缩放，避免巨图 OOM；再手动 scale 到 1600（长边）
        var sample = 1
        val maxDim = maxOf(opts.outWidth, opts.outHeight)
        // Example: a 4000×3000 photo has maxDim 4000. Since 4000/1 > 2400, sample becomes 2, and
        // 4000/2 = 2000 ends the loop.
        while (maxDim / sample > 2400) sample *= 2
        val sampleOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, sampleOpts) ?: return@withContext null
        // Continuing the example, the sampled bitmap is about 2000 wide, so scale = 1600/2000 =
        // 0.8 and the output is about 1600×1200. Images whose long side is already 1600 or less
        // keep scale 1 and are not resized.
        val scale = minOf(1f, 1600f / maxOf(bmp.width, bmp.height))
        val scaled = if (scale < 1f) {
            val newW = (bmp.width * scale).toInt()
            val newH = (bmp.height * scale).toInt()
            Bitmap.createScaledBitmap(bmp, newW, newH, true)
        } else bmp
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 82, baos)
        Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) { null }
}


// ── 添加方式入口页 ───────────────────────────────────────────────────────────────
@Composable
fun AddMedScreen(elderId: String, elderName: String, onNav: (String) -> Unit, onBack: () -> Unit) {
    // Plain remember keeps the chosen sub-screen across recompositions, but it falls back to home
    // if the activity is recreated.
    var mode by remember { mutableStateOf("home") }  // home | photo | text
    Column(
        Modifier.fillMaxSize().background(YaxColor.bg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 18.dp)
            .navigationBarsPadding().imePadding()
    ) {
        // The photo and text sub-screens get a back handler that only resets mode, so their back
        // buttons return to this chooser; only the home header calls the outer onBack.
        when (mode) {
            "home" -> {
                HomeHeader("录一种新药", "正在给「$elderName」录药", onBack)
                YaxCard(padding = 18.dp) {
                    BigChoice("拍照录药", "拍药盒（还可加拍说明书），AI 识别自动填", true) { mode = "photo" }
                    Spacer(Modifier.height(10.dp))
                    BigChoice("文字录药", "照着药盒打字或粘贴一段文字，AI 帮您填", true) { mode = "text" }
                    Spacer(Modifier.height(10.dp))
                    BigChoice("手动逐项填", "不用 AI，自己一项一项填", false) {
                        // Manual entry starts from an empty record, so every confirm field is
                        // seeded blank. It has to be set before navigating, because
                        // ConfirmMedScreen reads PendingRec.rec when it first composes.
                        PendingRec.rec = JSONObject()
                        onNav("confirm/$elderId/$elderName")
                    }
                }
            }
            "text" -> AddMedText(elderId, elderName, onNav) { mode = "home" }
            "photo" -> AddMedPhoto(elderId, elderName, onNav) { mode = "home" }
        }
    }
}


@Composable
private fun BigChoice(title: String, sub: String, primary: Boolean, onClick: () -> Unit) {
    // The Surface is transparent and the rounded background is drawn by the inner Column. The
    // primary choice shows brandBrush; the others show a flat gradient made of one colour twice,
    // so both branches give background() a Brush.
    Surface(
        onClick = onClick, modifier = Modifier.fillMaxWidth().pressScale(),
        color = Color.Transparent, shape = RoundedCornerShape(16.dp)
    ) {
        Column(Modifier.fillMaxWidth()
            .background(if (primary) brandBrush else Brush.linearGradient(listOf(YaxColor.inputBg, YaxColor.inputBg)), RoundedCornerShape(16.dp))
            .padding(18.dp)) {
            T(title, fontSize = 18.sp, color = if (primary) Color.White else YaxColor.ink, bold = true)
            T(sub, fontSize = 13.sp, color = if (primary) Color(0xFFFFEFE0) else YaxColor.ink2)
        }
    }
}


// ── 拍照录药 ──────────────────────────────────────────────────────────────────────
@Composable
private fun AddMedPhoto(elderId: String, elderName: String, onNav: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each entry is one photo already encoded as a Base64 string; the count drives the button
    // labels and the MAX_PHOTOS checks.
    val photos = remember { mutableStateListOf<String>() }
    // The holder itself is kept so it can be handed to the recognition call, which can then change
    // the flag from outside this composable.
    val recognizingState = remember { mutableStateOf(false) }; var recognizing by recognizingState

    // 当前正在拍的图 Uri（FileProvider Uri）
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    // TakePicture writes into the Uri passed at launch and reports only success, so the Uri stored
    // in pendingUri is the one that gets encoded.
    val camLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) pendingUri?.let { u -> addPhoto(scope, photos, ctx, u) }
    }
    val albumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) addPhoto(scope, photos, ctx, uri)
    }

    // 申请相机权限：授权后才拉起 TakePicture
    val requestCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The cap is checked again here because the permission prompt sits between the button
            // press and this callback.
            if (photos.size >= MAX_PHOTOS) return@rememberLauncherForActivityResult
            // Each shot gets a fresh timestamped file in the cache directory, so earlier shots are
            // not overwritten.
            val f = File(ctx.cacheDir, "med_${System.currentTimeMillis()}.jpg")
            // FileProvider.getUriForFile throws if no provider with this authority is registered
            // for the app, and the cache path must be one that provider exposes.
            val authority = "${ctx.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(ctx, authority, f)
            // pendingUri is set before launching so the camera callback can find the target file.
            pendingUri = uri; camLauncher.launch(uri)
        } else Toast.makeText(ctx, "没有相机权限，拍不了照", Toast.LENGTH_SHORT).show()
    }

    HomeHeader("拍照录药", "拍药盒有字的一面；还可以加拍说明书，拍得越全信息越准", onBack)
    YaxCard(padding = 16.dp) {
        val count = photos.size
        T(if (count == 0) "还没有照片" else "已准备好 $count 张照片", 15.sp, color = YaxColor.ink, bold = true)
        Spacer(Modifier.height(8.dp))
        PrimaryButton("拍一张（$count/$MAX_PHOTOS）", {
            if (photos.size >= MAX_PHOTOS) { Toast.makeText(ctx, "最多 $MAX_PHOTOS 张", Toast.LENGTH_SHORT).show(); return@PrimaryButton }
            // The camera only opens from the permission callback, after a grant.
            requestCamera.launch(android.Manifest.permission.CAMERA)
        }, fontSize = 16.sp)
        Spacer(Modifier.height(8.dp))
        GhostButton("从相册选一张", { if (photos.size >= MAX_PHOTOS) Toast.makeText(ctx, "最多 $MAX_PHOTOS 张", Toast.LENGTH_SHORT).show() else albumLauncher.launch("image/*") })
        if (photos.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // The flag is set before the coroutine starts, so a second tap during recognition
            // returns at once; enabled also turns the button off.
            PrimaryButton(if (recognizing) "正在识别…" else "开始识别", { if (recognizing) return@PrimaryButton; recognizing = true
                Toast.makeText(ctx, "正在识别，通常要 10~60 秒，请耐心等…", Toast.LENGTH_LONG).show()
                scope.launch {
                    // 把所有已选照片一起交给识别，多图联合识别
                    addMedPhotoRecognition(photos, ctx, onNav, elderId, elderName, recognizingState)
                }
            }, fontSize = 17.sp, enabled = !recognizing)
            Spacer(Modifier.height(8.dp))
            // Only empties the in-memory list; no cache file is touched here.
            GhostButton("清空重拍", { photos.clear() }, fontSize = 14.sp)
        }
    }
    Box(Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp)) { GhostButton("‹ 返回重选方式", onBack, fontSize = 14.sp) }
}


// 把一张照片转成 base64 并入列
private fun addPhoto(scope: kotlinx.coroutines.CoroutineScope, photos: SnapshotStateList<String>, ctx: Context, uri: Uri) {
    // Encoding runs on IO inside withContext. The list update and the toast happen after it
    // returns, back on the composition scope's dispatcher. Each call adds at most one string; a
    // failed read leaves the list unchanged and shows a toast.
    scope.launch {
        val b64 = withContext(Dispatchers.IO) { encodeMedPhotoBase64(ctx, uri) }
        if (b64 != null) photos.add(b64) else { Toast.makeText(ctx, "这张照片读取失败，换一张试试", Toast.LENGTH_SHORT).show() }
    }
}


// ── 文字录药 ──────────────────────────────────────────────────────────────────────
@Composable
private fun AddMedText(elderId: String, elderName: String, onNav: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The text and busy flag keep their holders so addMedTextRecognition can read the text and
    // change the flag.
    val textState = remember { mutableStateOf("") }; var text by textState
    val parsingState = remember { mutableStateOf(false) }; var parsing by parsingState
    HomeHeader("文字录药", "照着药盒或说明书打字，AI 只提取您写的内容", onBack)
    YaxCard(padding = 16.dp) {
        YaxInput(text, { text = it }, "例如：苯磺酸氨氯地平片，5mg，一次1片，一天1次，早上吃。有效期到2027年6月。", maxLines = 4)
        Spacer(Modifier.height(10.dp))
        PrimaryButton(if (parsing) "正在解析…" else "AI 帮我填", {
            if (parsing) return@PrimaryButton
            // Needs at least two characters after trimming; blank or single-character input only
            // shows a hint.
            if (text.trim().length < 2) { Toast.makeText(ctx, "请把药名（最好还有吃法）写完整一些", Toast.LENGTH_SHORT).show(); return@PrimaryButton }
            parsing = true
            scope.launch { addMedTextRecognition(ctx, onNav, elderId, elderName, textState, parsingState) }
        }, fontSize = 16.sp, enabled = !parsing)
    }
    Box(Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp)) { GhostButton("‹ 返回重选方式", onBack, fontSize = 14.sp) }
}


// ── 确认页 ───────────────────────────────────────────────────────────────────────
@Composable
fun ConfirmMedScreen(elderId: String, elderName: String, onDone: () -> Unit, onBack: () -> Unit = onDone) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once on first composition, so changing PendingRec.rec afterwards does not refresh this
    // screen. optString gives an empty string for missing keys, so an empty record yields blank
    // fields.
    val rec = remember { PendingRec.rec }  // 当前填充的数据（来自拍照/文字解析 或 空表）

    // Each field keeps its MutableState holder (the f… values) for confirmMedCardSave, plus a
    // delegated var used by the inputs below.
    val fDrug = remember { mutableStateOf(rec.optString("drug_name")) }; var drugName by fDrug
    val fTrade = remember { mutableStateOf(rec.optString("trade_name")) }; var tradeName by fTrade
    val fSpec = remember { mutableStateOf(rec.optString("spec")) }; var spec by fSpec
    val fDose = remember { mutableStateOf(rec.optString("dosage_per_time")) }; var dosagePerTime by fDose
    val fTimes = remember { mutableStateOf(rec.optString("times_per_day")) }; var timesPerDay by fTimes
    val fWarn = remember { mutableStateOf(rec.optString("warning")) }; var warning by fWarn
    val fExpiry = remember { mutableStateOf(rec.optString("expiry_date")) }; var expiryDate by fExpiry
    val fRemain = remember { mutableStateOf(rec.optString("remaining_doses")) }; var remainingDoses by fRemain
    val fCond = remember { mutableStateOf(rec.optString("condition")) }; var condition by fCond
    val fTiming = remember { mutableStateOf(rec.optString("timing")) }; var timing by fTiming
    // 服药时段（默认取 schedule_slots，否则按 times_per_day 推算；老人可改）
    val slots = remember {
        val set = defaultSlots(rec)
        // Only these four keys exist; any slot name from schedule_slots outside them is ignored.
        mutableStateMapOf<String, Boolean>("早" to set.contains("早"), "中" to set.contains("中"), "晚" to set.contains("晚"), "睡前" to set.contains("睡前"))
    }
    val savingState = remember { mutableStateOf(false) }; var saving by savingState
    val savedDrugState = remember { mutableStateOf<String?>(null) }; var savedDrugName by savedDrugState

    Column(Modifier.fillMaxSize().background(YaxColor.bg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 18.dp)
        .navigationBarsPadding().imePadding()) {
        HomeHeader("请逐项核对", "正在给「$elderName」录药 · 带 * 必填，拿不准的留空不要乱填", onBack)
        YaxCard(padding = 16.dp) {
            LabeledField("药品名称 *", drugName) { drugName = it }
            LabeledField("商品名（通用药可不填）", tradeName) { tradeName = it }
            LabeledField("规格 *", spec) { spec = it }
            LabeledField("每次剂量 *", dosagePerTime) { dosagePerTime = it }
            LabeledField("每天次数 *", timesPerDay) { timesPerDay = it }
            LabeledField("禁忌与注意事项", warning) { warning = it }
            LabeledField("有效期", expiryDate) { expiryDate = it }
            LabeledField("剩余数量", remainingDoses) { remainingDoses = it }
            LabeledField("适用病症", condition) { condition = it }
            LabeledField("服用时机", timing) { timing = it }

            Spacer(Modifier.height(6.dp)); FieldLabel("服药时段 *")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // This list fixes the on-screen order of the chips; a missing key reads as false.
                listOf("早", "中", "晚", "睡前").forEach { s -> ToggleChip(s, slots[s] ?: false, Modifier.weight(1f)) { v -> slots[s] = v } }
            }
            Spacer(Modifier.height(10.dp))
            // Recomputed on each recomposition, so the click lambda below sees the current number
            // of checked slots.
            val cnt = slots.count { it.value }
            PrimaryButton(if (saving) "保存中…" else "确认保存", {
                if (saving) return@PrimaryButton
                // Drug name, spec, dose, times per day and at least one slot are required; the
                // other five fields may stay blank.
                if (drugName.isBlank() || spec.isBlank() || dosagePerTime.isBlank() || timesPerDay.isBlank() || cnt == 0) {
                    Toast.makeText(ctx, "药品名、规格、剂量、次数、时段都要填一下", Toast.LENGTH_SHORT).show(); return@PrimaryButton
                }
                saving = true
                scope.launch {
                    // Arguments are positional, so their order must match confirmMedCardSave's
                    // parameters; note that fTiming comes before fWarn here.
                    confirmMedCardSave(slots, elderId, ctx, fDrug, fTrade, fSpec, fDose, fTimes, fTiming, fWarn, fExpiry, fRemain, fCond, savingState, savedDrugState)
                }
            }, fontSize = 17.sp)
        }
    }

    // 保存成功后的引导
    if (savedDrugName != null) {
        // The dialog appears once savedDrugState holds a name, which is copied into a local for
        // the message text.
        val drug = savedDrugName!!
        // Tapping outside and 好的 both clear the name and call onDone. 再录一种 only clears the name,
        // so this screen stays open.
        AlertDialog(
            onDismissRequest = { // 点空白关闭
                savedDrugName = null
                onDone() },
            confirmButton = { TextButton(onClick = { savedDrugName = null
                onDone() }) { T("好的", bold = true, fontSize = 15.sp) } },
            dismissButton = { TextButton(onClick = { savedDrugName = null }) { T("再录一种", fontSize = 14.sp, color = YaxColor.ink3) } },
            title = { T("已保存", weight = FontWeight.ExtraBold, fontSize = 18.sp) },
            text = { T("「$drug」已放进 $elderName 的药箱。今天的吃药安排里就有它了。", fontSize = 14.sp, color = YaxColor.ink2) },
        )
    }
}

// 默认时段：优先用 schedule_slots，否则根据 times_per_day 推算
private fun defaultSlots(rec: JSONObject): Set<String> {
    val arr = rec.optJSONArray("schedule_slots")
    // A non-empty schedule_slots array wins and is used as is; for example ["早","晚"] gives exactly
    // those two slots.
    if (arr != null && arr.length() > 0) return (0 until arr.length()).map { arr.optString(it) }.toSet()
    // Takes the first number followed by 次: "一天3次" gives 3, while no match or an unparsable number
    // gives 1.
    val tpd = "(\\d+)\\s*次".toRegex().find(rec.optString("times_per_day"))?.groupValues?.get(1)?.toIntOrNull() ?: 1
    // 1 gives 早; 2 gives 早 and 晚; 3 gives 早, 中 and 晚. Any other count, including 0 and 4, gives
    // all four slots including 睡前.
    return when (tpd) { 1 -> setOf("早"); 2 -> setOf("早","晚"); 3 -> setOf("早","中","晚"); else -> setOf("早","中","晚","睡前") }
}

// 确认页的一项：标题 + 输入框
@Composable
private fun LabeledField(label: String, value: String, onChange: (String) -> Unit) {
    // The label sits above the input; the value and change handler come from the caller's state.
    FieldLabel(label)
    YaxInput(value, onChange)
}

// 时段开关小按钮：点一下切换选中
@Composable
private fun ToggleChip(label: String, checked: Boolean, modifier: Modifier, onChange: (Boolean) -> Unit) {
    // The new value is the opposite of the checked flag this chip was drawn with, so the selection
    // itself lives in the caller's map.
    ChipBtn(label, { onChange(!checked) }, modifier, checked)
}
