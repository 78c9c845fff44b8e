/*
 * Renders a scrolling list of medications from a JSON array and compares each drug name against
 * the loaded medicine-box card names. While those names are still null, each row shows a
 * placeholder. Once they load, a row shows either an "already in box" label or a tappable add
 * action. Tapping stores the drug's fields in PendingRec.rec, clears savedMeds and navigates to
 * the confirm route for this elder.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elberen.app.ui.T as Text
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.tap

import org.json.JSONArray
import org.json.JSONObject

/** 列出就诊记录里的用药，已在药箱的标注出来，其余可一键加入药箱。 */
@Composable
internal fun HealthRecordsMedsContent(
  meds: JSONArray,
  cardNames: MutableState<List<String>?>,
  onNav: (String) -> Unit,
  elderId: String,
  elderName: String,
  savedMeds: MutableState<JSONArray?>,
) {
  Column(Modifier.verticalScroll(rememberScrollState())) {
    Text("要加入药箱吗？加进来就能定时提醒、打卡记录。", 13.sp, YaxColor.Ink2)
    for (i in 0 until meds.length()) {
      // Entries that are not JSON objects are skipped rather than rendered.
      val m = meds.optJSONObject(i) ?: continue
      val drug = m.optString("drug_name")
      // 药名与药箱里任一卡片名互相包含即视为已在药箱
      val matched = cardNames.value?.any { it.contains(drug) || drug.contains(it) } ?: false
      val sig = listOf(m.optString("dosage_per_time"), m.optString("times_per_day"))
        .filter { it.isNotBlank() }
        .joinToString(" · ")
      Row(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(Modifier.weight(1f)) {
          Text(drug, 15.sp, YaxColor.Ink, bold = true)
          if (sig.isNotBlank()) Text(sig, 12.sp, YaxColor.Ink2)
        }
        when {
          // The null check comes before matched so unloaded card names show "…" instead of an add
          // action.
          cardNames.value == null -> Text("…", 13.sp, YaxColor.Ink3)
          matched -> Text("已在药箱", 12.sp, YaxColor.Ink3)
          else -> {
            // Keying remember on the row's values keeps one click lambda per drug across
            // recompositions.
            val onClick = remember(drug, m, onNav, elderId, elderName) {
              {
                // Missing fields become empty strings through optString. The record is set before
                // navigation happens.
                PendingRec.rec =
                  JSONObject()
                    .put("drug_name", drug)
                    .put("dosage_per_time", m.optString("dosage_per_time"))
                    .put("times_per_day", m.optString("times_per_day"))
                    .put("timing", m.optString("timing"))
                savedMeds.value = null
                onNav("confirm/${elderId}/${elderName}")
              }
            }
            Text("加入药箱", 14.sp, YaxColor.BrandDark, bold = true, modifier = Modifier.tap(onClick))
          }
        }
      }
    }
  }
}
