/*
 * Lists one elder's health records as cards and runs two dialogs on top of that list: one confirms
 * a delete, and the other lists the drugs named in a record that was just saved. Loading is driven
 * by a LaunchedEffect keyed on tick and elderId, so bumping tick refetches the whole list.
 * delTargetState and savedMedsState are handed down to child composables, which set or clear them.
 * A non-null value in either state is what shows its dialog. The add dialog's save callback closes
 * the dialog, increments tick, and may fill savedMeds, which opens the medication prompt.
 */
package cn.elberen.app

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.PrimaryButton
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxCard
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

/** 医嘱 / 病历记录：列表、新增、删除确认，新增后若带药则提示对照已有用药证据卡。 */
@Composable
internal fun HealthRecordsSection(elderId: String, elderName: String, onNavigate: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the first load has not finished, and an empty array means it loaded with no
    // records; the display branches below rely on this difference.
    var records by remember { mutableStateOf<JSONArray?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Kept as the state object, not only the delegate, so it can be passed to deleteHealthRecord.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    var showAdd by remember { mutableStateOf(false) }
    // The same state goes to every card's content, and the confirm dialog opens whenever it holds
    // a record.
    val delTargetState = remember { mutableStateOf<JSONObject?>(null) }
    var delTarget by delTargetState
    // Kept as the state object so HealthRecordsMedsContent can also clear the prompt.
    val savedMedsState = remember { mutableStateOf<JSONArray?>(null) }
    var savedMeds by savedMedsState
    // tick 或老人变化即重新拉取列表
    LaunchedEffect(tick, elderId) {
        val r = apiGet("/api/health-records?elder_id=$elderId")
        if (r.ok) {
            // A reply without "records" becomes an empty array, so the empty-state card shows
            // instead of the spinner.
            records = r.data.optJSONArray("records") ?: JSONArray()
            err = null
        } else {
            // records keeps its earlier value here; because err is checked first, the error text
            // hides that stale list until a later successful load sets err back to null.
            err = r.err
        }
    }
    // An error takes precedence over any loaded list. A null records value means the first load
    // has not finished, so the spinner shows only then.
    if (err != null) {
        T(err!!, fontSize = 14.sp, color = YaxColor.red, modifier = Modifier.padding(16.dp))
    } else if (records == null) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(26.dp), color = YaxColor.brand)
        }
    } else if (records!!.length() == 0) {
        YaxCard {
            T("还没有医嘱或病历，点下方按钮记一笔", fontSize = 15.sp, color = YaxColor.ink3)
        }
    } else {
        val list = records!!
        for (i in 0 until list.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val rec = list.optJSONObject(i) ?: continue
            // Each card gets the shared delete state rather than its own callback.
            YaxCard(padding = 14.dp) { HealthRecordsCardContent(rec, delTargetState) }
        }
    }
    Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        PrimaryButton("记一笔医嘱 / 病历", { showAdd = true }, fontSize = 16.sp)
    }
    if (showAdd) {
        AddHealthRecordDialog(elderId, { meds ->
            showAdd = false
            // The list is reloaded after every save. The medication prompt appears only when the
            // saved record returned at least one drug.
            tick++
            if (meds != null && meds.length() > 0) {
                // A null or empty meds result leaves savedMeds as it was, so no prompt opens.
                savedMeds = meds
            }
        }, { showAdd = false })
    }
    // Confirm clears delTarget before launching, so the dialog closes at once, while r stays
    // captured for the coroutine.
    delTarget?.let { r ->
        AlertDialog(
            onDismissRequest = { delTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    delTarget = null
                    scope.launch { deleteHealthRecord(r, elderId, ctx, tickState) }
                }, content = recordDeleteLabel)
            },
            dismissButton = {
                TextButton(onClick = { delTarget = null }, content = recordKeepLabel)
            },
            title = recordDeleteTitle,
            text = {
                T("「" + r.optString("title") + "」将被删除，找不回来。",
                    fontSize = 14.sp, color = YaxColor.ink2)
            },
        )
    }
    // The state remembered inside this block is dropped when the prompt closes, so each new prompt
    // starts with cardNames null until the fetch finishes.
    savedMeds?.let { meds ->
        val cardNamesState = remember { mutableStateOf<List<String>?>(null) }
        var cardNames by cardNamesState
        // Keyed on Unit, this runs once each time the prompt appears, not on every recomposition.
        LaunchedEffect(Unit) {
            val r = apiGet("/api/cards?elder_id=$elderId")
            val names = mutableListOf<String>()
            if (r.ok) {
                val arr = r.data.optJSONArray("cards") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // optString returns an empty string when drug_name is missing, so such cards
                    // add an empty name.
                    names.add(o.optString("drug_name"))
                }
            }
            // If the request fails, this stays an empty list, so no drug is tagged as having a
            // card.
            cardNames = names
        }
        // Dismissing the dialog and tapping skip both end the same way, by setting savedMeds to
        // null.
        AlertDialog(
            onDismissRequest = { savedMeds = null },
            confirmButton = {
                TextButton(onClick = { savedMeds = null }, content = skipMedsLabel)
            },
            title = recordMedsTitle,
            text = { HealthRecordsMedsContent(meds, cardNamesState, onNavigate, elderId, elderName, savedMedsState) },
        )
    }
}
