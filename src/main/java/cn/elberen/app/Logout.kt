/*
 * Posts a logout request with null as the body and does not inspect the response.
 */
package cn.elberen.app

private suspend fun logout() {
    apiPost("/api/auth/logout", null) // 忽略结果
}
