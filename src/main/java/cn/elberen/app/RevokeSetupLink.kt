package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun revokeSetupLink(
    elderId: String,
    ctx: Context,
    linkMsg: MutableState<String?>,
) {
    // linkMsg is cleared and the toast shown whatever apiPost returns.
    apiPost("/api/family/revoke-setup-link", JSONObject().put("elder_id", elderId))
    Toast.makeText(ctx, "链接已作废", Toast.LENGTH_SHORT).show()
    linkMsg.value = null
}
