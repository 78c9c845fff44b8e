/*
 * Connects a health-record form's Compose state to photo capture and server-side organizing. The
 * one-line getters and setters read or write state holders that the caller owns. Photos from the
 * camera or a picker go through addPhoto into a list of base64 strings. organize then posts either
 * those images or the typed text, and fills kind, title, date, hospital, content and pending meds
 * from the returned record. The organizing flag blocks overlapping requests, and the last two
 * helpers map an index or a value linearly onto a coordinate range.
 */
package cn.elberen.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

fun getKindText(state: MutableState<String>): String = state.value

private fun setKindText(state: MutableState<String>, s: String) {
    state.value = s
}

fun getTitleText(state: MutableState<String>): String = state.value

private fun setTitleText(state: MutableState<String>, s: String) {
    state.value = s
}

fun getContentText(state: MutableState<String>): String = state.value

private fun setContentText(state: MutableState<String>, s: String) {
    state.value = s
}

fun getHospitalText(state: MutableState<String>): String = state.value

private fun setHospitalText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun getErrorText(state: MutableState<String>): String = state.value

fun setErrorText(state: MutableState<String>, s: String) {
    state.value = s
}

fun isOrganizing(state: MutableState<Boolean>): Boolean = state.value

fun setOrganizing(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Reads the same flag as isOrganizing; organize uses this private pair to guard and clear the busy
 * state.
 */
private fun isOrganizingNow(state: MutableState<Boolean>): Boolean = state.value

private fun setOrganizingNow(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun getPendingMeds(state: MutableState<JSONArray?>): JSONArray? = state.value

private fun setPendingMeds(state: MutableState<JSONArray?>, array: JSONArray?) {
    state.value = array
}

fun getVisitDateText(state: MutableState<String>): String = state.value

private fun setVisitDateText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun getPhotoUri(state: MutableState<Uri?>): Uri? = state.value

private fun setPhotoUri(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

internal fun addPhoto(
    scope: CoroutineScope,
    context: Context,
    photos: SnapshotStateList<String>,
    uri: Uri
) {
    // Compression runs inside the coroutine, so the photo only shows up in the list after it
    // finishes.
    scope.launch {
        // A null result means the image could not be read; the user then gets a toast and the list
        // stays unchanged.
        compressImageToBase64(context, uri)?.let(photos::add)
            ?: Toast.makeText(context, "这张照片读取失败，换一张试试", Toast.LENGTH_SHORT).show()
    }
}

internal fun onCameraPermissionResult(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    state: MutableState<Uri?>,
    granted: Boolean
) {
    // Runs after the permission request, so the photo file is only created once camera access is
    // granted.
    if (granted) {
        // 拍照 URI：APP 内缓存 + FileProvider（系统外相机直接写入）
        val file = File(context.cacheDir, "rec_${System.currentTimeMillis()}.jpg")
        // The file name uses the current time, so each shot gets a new cache file. The authority
        // must match the FileProvider declared for this package, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        // The launcher only returns a Boolean success flag, so the target URI is kept in state to
        // find the photo afterwards.
        setPhotoUri(state, uri)
        launcher.launch(uri)
    } else {
        Toast.makeText(context, "没有相机权限，拍不了照", Toast.LENGTH_SHORT).show()
    }
}

/** 整理：照片或文字交给服务端整理，表单自动填，用户核对后再保存。 */
internal fun organize(
    photos: SnapshotStateList<String>,
    scope: CoroutineScope,
    organizing: MutableState<Boolean>,
    content: MutableState<String>,
    err: MutableState<String>,
    elderId: String,
    context: Context,
    kind: MutableState<String>,
    title: MutableState<String>,
    visitDate: MutableState<String>,
    hospital: MutableState<String>,
    pendingMeds: MutableState<JSONArray?>,
) {
    // Ignores repeat taps while a request is in flight; because the flag is set synchronously
    // below, a second call on the same thread returns here.
    if (isOrganizingNow(organizing)) return
    // Text is only accepted when at least 4 characters remain after trimming; for example, " ab "
    // trims to 2 characters and shows the prompt.
    if (photos.isEmpty() && getContentText(content).trim().length < 4) {
        setErrorText(err, "先拍病历照片，或把医生的话写几句/说出来")
        return
    }
    setOrganizingNow(organizing, true)
    setErrorText(err, "")
    scope.launch {
        val json = JSONObject().put("elder_id", elderId)
        // Photos take priority, so typed text is not sent when at least one photo exists.
        if (photos.isNotEmpty()) {
            val arr = JSONArray()
            for (p in photos) arr.put(JSONObject().put("data", p).put("mime", "image/jpeg"))
            json.put("images", arr)
        } else {
            json.put("text", getContentText(content).trim())
        }
        val r = apiPost("/api/health-records/organize", json)
        // The busy flag is cleared before the result is checked, so every reply, including errors,
        // unlocks the button.
        setOrganizingNow(organizing, false)
        if (!r.ok) { setErrorText(err, r.err); return@launch }
        // A missing readable flag counts as false; a blank reject_reason falls back to the default
        // hint.
        if (!r.data.optBoolean("readable")) {
            setErrorText(err, r.data.optString("reject_reason").ifBlank { "没看明白内容，照片对准文字拍清楚一点再试" })
            return@launch
        }
        // With no record object, the call ends quietly: no error text is set and the form is left
        // as it was.
        val rec = r.data.optJSONObject("record") ?: return@launch
        // Any kind other than "record", including a missing one, becomes "advice".
        setKindText(kind, if (rec.optString("kind") == "record") "record" else "advice")
        // Blank fields never overwrite what the user already typed; only non-blank values replace
        // it.
        if (rec.optString("title").isNotBlank()) setTitleText(title, rec.optString("title"))
        // Only a date written exactly as yyyy-MM-dd, such as 2023-05-07, is applied; other formats
        // are ignored.
        if (rec.optString("visit_date").matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")))
            setVisitDateText(visitDate, rec.optString("visit_date"))
        if (rec.optString("hospital").isNotBlank()) setHospitalText(hospital, rec.optString("hospital"))
        if (rec.optString("content").isNotBlank()) setContentText(content, rec.optString("content"))
        // Always overwritten: it becomes null when the record has no meds array, which clears any
        // earlier pending list.
        setPendingMeds(pendingMeds, rec.optJSONArray("meds"))
        Toast.makeText(context, "整理好了，请核对后再保存", Toast.LENGTH_SHORT).show()
    }
}

private fun setText6(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setText9(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setJsonArray12(state: MutableState<JSONArray?>, array: JSONArray?) {
    state.value = array
}

private fun setText15(state: MutableState<String>, s: String) {
    state.value = s
}

fun setIntValue18(state: MutableIntState, i: Int) {
    state.intValue = i
}

fun setText21(state: MutableState<String>, s: String) {
    state.value = s
}

fun setText24(state: MutableState<String>, s: String) {
    state.value = s
}

fun setText27(state: MutableState<String>, s: String) {
    state.value = s
}

fun setJsonObject33(state: MutableState<JSONObject?>, data: JSONObject?) {
    state.value = data
}

private fun setJsonArray65(state: MutableState<JSONArray?>, array: JSONArray?) {
    state.value = array
}

private fun setText68(state: MutableState<String>, s: String) {
    state.value = s
}

fun setIntValue71(state: MutableIntState, i: Int) {
    state.intValue = i
}

fun setJsonObject77(state: MutableState<JSONObject?>, data: JSONObject?) {
    state.value = data
}

fun setJsonArray80(state: MutableState<JSONArray?>, array: JSONArray?) {
    state.value = array
}

private fun setStringList95(state: MutableState<List<String>?>, list: List<String>?) {
    state.value = list
}

/**
 * Spreads i1 points evenly from f to f1, and a single point sits at the midpoint. For example,
 * f=0, f1=100, i=2, i1=5 gives 0 + 100*2/4 = 50.
 */
private fun xAt(f: Float, f1: Float, i: Int, i1: Int): Float =
    if (i1 <= 1) (f + f1) / 2 else f + (f1 - f) * i / (i1 - 1)

/**
 * Maps d2 from the range d..d1 onto f..f1, so that d lands on f and d1 lands on f1. For example,
 * f=200, f1=0, d=0, d1=10, d2=5 gives 200 - 0.5*200 = 100.
 */
private fun yAt(f: Float, d: Double, d1: Double, f1: Float, d2: Double): Float =
    (f - (d2 - d) / (d1 - d) * (f - f1)).toFloat()
