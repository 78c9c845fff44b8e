/*
 * Bridges the callback-based Api.call into suspend functions, one per HTTP verb, each resuming
 * with an ApiResult; mergeDev adds device fields from Dev.body to a request body.
 */
package cn.elberen.app

import android.content.Context
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

// 协程式 API 调用,挂起调用处。
private suspend fun call(method: String, path: String, body: JSONObject?): ApiResult =
    suspendCancellableCoroutine { cont ->
        Api.call(method, path, body, object : Api.Cb {
            override fun onOk(data: JSONObject) {
                // The isActive check skips resuming after cancellation, since resuming a finished
                // continuation throws.
                if (cont.isActive) cont.resume(ApiResult(true, data))
            }
            override fun onErr(msg: String, code: Int) {
                // Failures resume normally instead of throwing, carrying false, an empty
                // JSONObject, the message and the code.
                if (cont.isActive) cont.resume(ApiResult(false, JSONObject(), msg, code))
            }
        })
    }

suspend fun apiGet(path: String) = call("GET", path, null)
suspend fun apiPost(path: String, body: JSONObject? = null) = call("POST", path, body)
suspend fun apiPut(path: String, body: JSONObject? = null) = call("PUT", path, body)
suspend fun apiDel(path: String, body: JSONObject? = null) = call("DELETE", path, body)
suspend fun apiPatch(path: String, body: JSONObject? = null) = call("PATCH", path, body)

// 合并设备信息到请求体。
fun mergeDev(ctx: Context, body: JSONObject): JSONObject {
    val d = Dev.body(ctx)
    // Device keys overwrite same-named body keys; the given body is changed in place and returned.
    d.keys().forEach { body.put(it, d.get(it)) }
    return body
}
