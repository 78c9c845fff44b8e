/*
 * Notifies the server of logout; the request's result is ignored.
 */
package cn.elberen.app

internal suspend fun logoutOnServer() {
    apiPost("/api/auth/logout", null)
}
