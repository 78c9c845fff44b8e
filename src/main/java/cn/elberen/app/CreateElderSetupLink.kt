/*
 * Creates an elder account, then requests a setup link for the new elder's id. It sets err on
 * either failure, or sets link to the trimmed name paired with the returned URL.
 */
package cn.elberen.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun createElderSetupLink(
    name: MutableState<String>,
    relation: MutableState<String>,
    err: MutableState<String?>,
    link: MutableState<Pair<String, String>?>,
) {
    val body = JSONObject().put("name", name.value.trim()).put("relation", relation.value)
    val r = apiPost("/api/family/elder-accounts", body)
    if (!r.ok) {
        err.value = r.err
        return
    }
    // If a successful response has no elder object, the function ends silently and leaves err and
    // link untouched.
    val elder = r.data.optJSONObject("elder") ?: return
    val ls =
        apiPost(
            "/api/family/setup-link",
            JSONObject().put("elder_id", elder.optString("id")),
        )
    if (ls.ok) {
        link.value = name.value.trim() to ls.data.optString("url")
    } else {
        err.value = ls.err
    }
}
