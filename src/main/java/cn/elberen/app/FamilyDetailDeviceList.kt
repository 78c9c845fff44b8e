/*
 * Shows the devices that have access to an elder's account, built from a JSON object kept in
 * shared state. A spinner shows while that state is null. Each device gets a row with its label,
 * when it was last used and a remove action. The remove action launches deleteFamilyDevice in the
 * given coroutine scope, passing the elder id, that device's JSON and the shared refresh counter.
 */
package cn.elberen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elberen.app.ui.SectionTitle
import cn.elberen.app.ui.T
import cn.elberen.app.ui.YaxColor
import cn.elberen.app.ui.YaxDivider
import cn.elberen.app.ui.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class FamilyDetailDeviceList(
    private val devices: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val elderId: String,
    private val refreshTick: MutableIntState
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        SectionTitle("已开通的设备")
        T("不认识的设备请移除（那台设备会立即进不了 TA 的账号）", 13.sp, YaxColor.Ink2)
        // Reading the state here makes this composable recompose when the device JSON changes;
        // null means it has not loaded yet.
        val obj = devices.value
        if (obj == null) {
            // Device list not loaded yet
            Box(Modifier.fillMaxWidth().padding(12.dp), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp), color = YaxColor.Brand)
            }
        } else {
            // If "devices" is missing or is not an array, an empty array is used, so the empty
            // message shows and the loop does not run.
            val deviceList = obj.optJSONArray("devices") ?: JSONArray()
            if (deviceList.length() == 0) {
                T("还没有开通的设备", 14.sp, YaxColor.Ink2)
            }
            for (index in 0 until deviceList.length()) {
                // Entries that are not JSON objects are skipped without drawing a row.
                val device = deviceList.optJSONObject(index) ?: continue
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), Arrangement.Start, Alignment.CenterVertically) {
                    Column(Modifier.weight(1.0f), Arrangement.Top, Alignment.Start) {
                        // optString gives an empty string when "label" is missing, so a missing or
                        // whitespace-only label gets the fallback text.
                        var label = device.optString("label")
                        if (label.isBlank()) {
                            label = "未知设备"
                        }
                        T(label, 15.sp, YaxColor.Ink, weight = FontWeight.SemiBold)
                        val lastSeen = device.optString("last_seen")
                        // At most the first 16 characters of last_seen are shown; shorter values
                        // are shown whole, and a missing value shows nothing after the prefix.
                        T("最近用：" + lastSeen.take(16), 12.sp, YaxColor.Ink2, modifier = Modifier.padding(top = 2.dp))
                    }
                    T(
                        "移除", 14.sp, YaxColor.Red,
                        modifier = Modifier.tap {
                            // The delete runs in a coroutine so the tap handler returns at once;
                            // each row's lambda captures its own device object.
                            scope.launch {
                                deleteFamilyDevice(elderId, device, refreshTick)
                            }
                        },
                        weight = FontWeight.SemiBold
                    )
                }
                // A divider is drawn only between rows, so none follows the final index.
                if (index < deviceList.length() - 1) {
                    YaxDivider(Modifier.padding(top = 10.dp))
                }
            }
        }
    }
}
