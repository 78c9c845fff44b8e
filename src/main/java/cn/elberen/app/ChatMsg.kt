/*
 * Pairs an optional q string with a required a string.
 */
package cn.elberen.app

data class ChatMsg(val q: String?, val a: String)
