package cn.elberen.app.ui

// 提醒时段：时段名、时间、是否启用
data class RemRow(val slot: String, var time: String, var enabled: Boolean)
