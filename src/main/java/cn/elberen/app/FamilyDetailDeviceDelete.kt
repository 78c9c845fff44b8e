/*
 * Deletes one of an elder's devices by the device's id, and increments refreshTick only when the
 * call succeeds.
 */
package cn.elberen.app

import androidx.compose.runtime.MutableIntState

import org.json.JSONObject

internal suspend fun deleteFamilyDevice(elderId: String, d: JSONObject, refreshTick: MutableIntState) {
    val path = "/api/family/elders/$elderId/devices/${d.optString("id")}"
    val r = apiDel(path, null)
    if (r.ok) { refreshTick.intValue += 1 }
}
