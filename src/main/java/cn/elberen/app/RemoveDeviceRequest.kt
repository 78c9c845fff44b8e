/*
 * Deletes one device by its id; a failed call leaves tick unchanged, so the list does not refresh.
 */
package cn.elberen.app

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

// 删除登录设备，成功后递增 tick 以刷新列表。
class RemoveDeviceRequest(
    private val d: JSONObject,
    private val tick: MutableIntState,
) {
    suspend fun run() {
        val r = apiDel("/api/auth/my-devices/" + d.optString("id"), null)
        if (r.ok) {
            tick.intValue++
        }
    }
}
