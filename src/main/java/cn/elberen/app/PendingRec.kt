package cn.elberen.app

import org.json.JSONObject

// 进程内传值用的暂存对象
object PendingRec { var rec: JSONObject = JSONObject() }
