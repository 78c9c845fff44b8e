/*
 * Sends JSON requests to a configured base URL through one shared OkHttp client and reports
 * results through a two-method callback. Every verb funnels into call, which adds the client
 * header and, when token is set, a Bearer header, then enqueues the request. The response body is
 * parsed as JSON and goes to onOk for success codes or to onErr otherwise, always on the main
 * thread.
 */
package cn.elberen.app

import android.os.Handler
import android.os.Looper

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * 极简 HTTP 客户端（OkHttp + 回调）。
 * 有 token 时请求自动带 Authorization: Bearer。
 * 回调一律在主线程触发。
 */
object Api {

    /**
     * Read from the yax.api.base system property, with a fixed default; call appends paths
     * directly, so they must begin with a slash.
     */
    val BASE: String = System.getProperty("yax.api.base", "https://api.medreminder.example")

    interface Cb {
        fun onOk(data: JSONObject)
        fun onErr(msg: String, code: Int)
    }

    /**
     * Read on every call, so setting or clearing it affects only requests built afterwards.
     */
    var token: String? = null

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun runOnMain(r: () -> Unit) {
        // Runs inline when already on the main thread and otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) r() else Handler(Looper.getMainLooper()).post(r)
    }

    fun get(path: String, cb: Cb) = call("GET", path, null, cb)
    fun post(path: String, body: JSONObject?, cb: Cb) = call("POST", path, body, cb)
    fun put(path: String, body: JSONObject?, cb: Cb) = call("PUT", path, body, cb)
    fun del(path: String, body: JSONObject?, cb: Cb) = call("DELETE", path, body, cb)

    fun call(method: String, path: String, body: JSONObject?, cb: Cb) {
        val b = Request.Builder()
            .url(BASE + path)
            .header("Content-Type", "application/json")
            .header("x-yax-client", "androidapp")
        token?.let { b.header("Authorization", "Bearer $it") }
        // POST, PUT and PATCH send an empty object when body is null, while DELETE sends a body
        // only when one is given. Any other method string adds nothing, which leaves the builder's
        // default GET.
        when (method) {
            "GET" -> b.get()
            "POST" -> b.post((body ?: JSONObject()).toString().toRequestBody(JSON))
            "PUT" -> b.put((body ?: JSONObject()).toString().toRequestBody(JSON))
            "PATCH" -> b.patch((body ?: JSONObject()).toString().toRequestBody(JSON))
            "DELETE" -> if (body != null) b.delete(body.toString().toRequestBody(JSON)) else b.delete()
        }
        client.newCall(b.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network failures report code -1, which no HTTP status uses.
                runOnMain { cb.onErr("网络连接失败，请检查网络后重试", -1) }
            }
            override fun onResponse(call: Call, resp: Response) {
                // use closes the response once the body is read; the posted lambda reads only the
                // status code and values already parsed.
                resp.use {
                    val text = it.body?.string() ?: "{}"
                    // An unparseable body falls back to an empty object, so a 200 with non-JSON
                    // text still reaches onOk with {}.
                    val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                    // Uses the server's "error" field when it is non-blank and a status message
                    // otherwise, so a 404 without that field gives "请求失败（404）".
                    val msg = json.optString("error").ifBlank { "请求失败（${it.code}）" }
                    runOnMain {
                        if (it.isSuccessful) cb.onOk(json) else cb.onErr(msg, it.code)
                    }
                }
            }
        })
    }
}
