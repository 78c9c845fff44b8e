package cn.elberen.app

import org.json.JSONObject

/** 结构化 API 结果。 */
class ApiResult(
    val ok: Boolean,
    val data: JSONObject,
    val err: String = "",
    val code: Int = 0
)
