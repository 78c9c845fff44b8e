/*
 * Builds a dialog for entering one health record for the given elderId: a kind, a title, a visit
 * date, a hospital and free text, which can be filled from up to four photos or from speech. Each
 * field lives in a remembered MutableState. The holder itself, not just its value, goes to
 * organize and to AddHealthRecordDialogContent, so both can read and overwrite what the user sees.
 * Photos come from the camera, behind a permission request, or from the gallery, and each is
 * passed to addPhoto with the shared photosBase64 list. Tapping outside the dialog and the cancel
 * button both call onDismiss.
 */
package cn.elberen.app

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.ChipBtn
import cn.elberen.app.ui.FieldLabel
import cn.elberen.app.ui.GhostButton
import cn.elberen.app.ui.SecondaryButton
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxIcon
import cn.elberen.app.ui.YaxIcons
import cn.elberen.app.ui.YaxInput
import cn.elberen.app.ui.tap
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import kotlin.ranges.coerceAtLeast

@Composable
/** 添加一条健康记录：可拍照/相册选图（最多 4 张）、语音或打字录入，并可由 AI 整理填写各栏。 */
internal fun AddHealthRecordDialog(elderId: String, onSave: (JSONArray?) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The scope belongs to this composition, so coroutines that addPhoto, organize or saving start
    // through it are cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // The chips set only "advice" or "record". organize also gets this holder, so the value can
    // change without a tap.
    val kindState = remember { mutableStateOf("advice") }
    var kind     by kindState
    val titleState = remember { mutableStateOf("") }
    var title    by titleState
    val contentState = remember { mutableStateOf("") }
    var content  by contentState
    val hospitalState = remember { mutableStateOf("") }
    var hospital by hospitalState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // The dialog body never reads this flag, so it has no delegate here. Only
    // AddHealthRecordDialogContent receives it.
    val savingState = remember { mutableStateOf(false) }
    val organizingState = remember { mutableStateOf(false) }
    val organizing by organizingState
    // Starts as null. organize and AddHealthRecordDialogContent share only this holder, which is
    // how medicines found while organizing can reach onSave's JSONArray? argument.
    val pendingMedsState = remember { mutableStateOf<JSONArray?>(null) }
    // 拍照/相册得到的图，最多 4 张。
    val photosBase64 = remember { mutableStateListOf<String>() }
    // 就诊日期默认今天。
    val todayStr = remember {
        // Calendar.MONTH counts from zero, so March gives 2; adding 1 and formatting with %02d
        // yields "03". It is remembered, so it is computed once while the dialog stays composed.
        val cal = Calendar.getInstance()
        "%04d-%02d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }
    // Starts at today's string; the user or organize can overwrite it.
    val visitDateState = remember { mutableStateOf(todayStr) }
    var visitDate by visitDateState
    // 语音口述：识别结果填进「具体内容」。
    val voice = rememberVoiceInput(null) { content = it }
    // 拍照时相机写入的目标 Uri。
    val pendingCameraUriState = remember { mutableStateOf<Uri?>(null) }
    // The holder, not the value, goes to onCameraPermissionResult. The camera callback reads whatever
    // Uri it holds when the picture returns.
    val pendingCameraUri by pendingCameraUriState

    // 拍照与相册选图入口。
    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()) { ok ->
        if (ok) pendingCameraUri?.let { addPhoto(scope, context, photosBase64, it) }
    }
    // The gallery button does no size check, so the cap is applied here. With 3 photos held and 5
    // picked, take(1) keeps one. At 4 or more, coerceAtLeast(0) turns a negative count into
    // take(0), which adds nothing.
    val pickImages = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.take((4 - photosBase64.size).coerceAtLeast(0)).forEach { addPhoto(scope, context, photosBase64, it) }
    }
    // 申请相机权限。
    val camPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted ->
        onCameraPermissionResult(context, takePhoto, pendingCameraUriState, granted)
    }

    // Saving (AddHealthRecordDialogContent) checks title, date and content, posts the record and
    // hands onSave the medicines organize found. Hospital may stay empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = addRecordTitle,
        text = {
            // 内容较长时可滚动。
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                // 拍照 / 相册。
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Both boxes have weight 1f, so the two buttons split the row evenly, with 4dp
                    // of padding on each inner side.
                    Box(modifier = Modifier.weight(1f).padding(end = 4.dp)) {
                        // Taps are ignored at four photos. Below that, each tap asks for camera
                        // permission and leaves the rest to onCameraPermissionResult.
                        GhostButton(
                            if (photosBase64.isEmpty()) "拍病历照片" else "照片 ${photosBase64.size}/4 张",
                            onClick = {
                                if (photosBase64.size >= 4) return@GhostButton
                                camPerm.launch(Manifest.permission.CAMERA)
                            }, fontSize = 13.sp)
                    }
                    Box(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                        GhostButton("相册选图", onClick = { pickImages.launch("image/*") }, fontSize = 13.sp)
                    }
                }
                // The hint appears only once at least one photo is held, and the count updates as
                // addPhoto fills the snapshot list.
                if (photosBase64.isNotEmpty()) {
                    T("已选 ${photosBase64.size} 张照片，点「AI 帮我整理」自动填写下面各栏", fontSize = 12.sp,
                        color = YaxColor.ink3, modifier = Modifier.padding(top = 6.dp))
                }
                Box(modifier = Modifier.padding(top = 6.dp)) {
                    // enabled is the inverse of organizing, which is read from the same
                    // organizingState that organize receives. While that flag is true the button
                    // shows its busy label and cannot start another run.
                    SecondaryButton(if (organizing) "AI 正在整理…" else "AI 帮我整理",
                        onClick = {
                            organize(photosBase64, scope, organizingState, contentState, errorState, elderId, context,
                                kindState, titleState, visitDateState, hospitalState, pendingMedsState)
                        }, fontSize = 14.sp, enabled = !organizing)
                }
                // Stays hidden until organize or saving writes errorState. isNotBlank also hides
                // text that is only whitespace.
                if (error.isNotBlank()) T(error, fontSize = 13.sp, color = YaxColor.red,
                    modifier = Modifier.padding(top = 6.dp))
                // 类型。
                Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Start) {
                    Box(modifier = Modifier.weight(1f).padding(end = 4.dp)) {
                        // selected compares plain strings, so if kind holds anything other than
                        // "advice" or "record", neither chip is highlighted.
                        ChipBtn("医嘱", { kind = "advice" }, Modifier.fillMaxWidth(), selected = kind == "advice")
                    }
                    Box(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                        ChipBtn("病历", { kind = "record" }, Modifier.fillMaxWidth(), selected = kind == "record")
                    }
                }
                // 标题。
                FieldLabel("标题")
                // Each input writes straight back to its state on every change, and organize can
                // overwrite the same states later.
                YaxInput(title, { title = it }, "如：心内科复诊医嘱")
                // 就诊日期 + 医院。
                FieldLabel("日期")
                // The date is plain text and is not parsed here. The placeholder only shows the
                // expected year-month-day layout.
                YaxInput(visitDate, { visitDate = it }, "格式：2026-08-20")
                FieldLabel("医院 / 医生（可留空）")
                YaxInput(hospital, { hospital = it }, "如：协和医院 张医生")
                // 具体内容。
                FieldLabel("具体内容")
                // Voice results replace this whole field rather than append to it, because the
                // rememberVoiceInput callback assigns content = it.
                YaxInput(content, { content = it }, "打字、点下方小话筒说话，或拍照后点「AI 帮我整理」")
                // 语音口述（仅在语音识别可用时显示）。
                if (voice.available) {
                    // The whole row is the tap target for voice::toggle. The icon and label both
                    // read voice.listening.value, so they switch between the stop and mic states
                    // on recomposition.
                    Row(modifier = Modifier.padding(top = 6.dp).tap(voice::toggle), verticalAlignment = Alignment.CenterVertically) {
                        YaxIcon(if (voice.listening.value) YaxIcons.stop else YaxIcons.mic, 16.dp, YaxColor.brandDark)
                        T(if (voice.listening.value) "正在听…再点一下停止" else "点这里说话录入", fontSize = 13.sp,
                            color = YaxColor.brandDark, bold = true, modifier = Modifier.padding(start = 5.dp))
                    }
                }
            }
        },
        // 保存。
        confirmButton = {
            AddHealthRecordDialogContent(scope, elderId, context, onSave, savingState, titleState, errorState,
                visitDateState, contentState, kindState, hospitalState, pendingMedsState)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = addRecordCancelLabel) },
    )
}
