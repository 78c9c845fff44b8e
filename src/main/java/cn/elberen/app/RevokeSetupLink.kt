/*
 * Asks the server to revoke an elder's setup link and reports the outcome with a short toast.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun revokeSetupLink(
    elderId: String,
    ctx: Context,
    setupLinkUrl: MutableState<String?>,
) {
    // A failure shows the server's error and keeps the link message.
    val r = apiPost("/api/family/revoke-setup-link", JSONObject().put("elder_id", elderId))
    if (!r.ok) { Toast.makeText(ctx, r.err, Toast.LENGTH_SHORT).show(); return }
    Toast.makeText(ctx, "链接已作废", Toast.LENGTH_SHORT).show()
    // The stored URL is cleared to null only after the server confirms the revoke.
    setupLinkUrl.value = null
}
