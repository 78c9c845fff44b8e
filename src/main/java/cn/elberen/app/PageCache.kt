package cn.elberen.app

import org.json.JSONObject

// 页面数据缓存：作用域 = 整个 app 进程（存内存，杀进程/重启自动清）。
object PageCache {
    private val map = HashMap<String, JSONObject>()   // key → 页面 JSON
    /**
     * Compare this against a saved token to tell whether invalidate() ran in between.
     */
    var token: Long = 0L; private set                 // 世代号：每次 invalidate() 递增
    fun get(key: String): JSONObject? = map[key]
    fun put(key: String, data: JSONObject) { map[key] = data }
    // 清空缓存并让世代号递增
    fun invalidate() { token++; map.clear() }
}
