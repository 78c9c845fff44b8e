/*
 * Renders a text button that reads the shared value state and writes any problem into the shared
 * error state; on server success it shows a toast, calls onDeleted, then clears the stored
 * session.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 注销对话框的确认按钮：先校验输入，再按验证方式提交注销请求。
class DeleteAccountConfirmButton(
    private val scope: CoroutineScope,
    private val hasPhone: Boolean,
    private val isElder: Boolean,
    private val ctx: Context,
    private val onDeleted: () -> Unit,
    private val value: MutableState<String>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                if (value.value.isBlank()) {
                    // A blank entry never reaches the network; only this message is written to
                    // error.
                    error.value = "请先完成验证"
                } else {
                    scope.launch {
                        val body = JSONObject()
                        // Exactly one key is sent, chosen in order: phone users send an SMS code,
                        // else elder users a name, else a password, which alone is sent untrimmed.
                        if (hasPhone) body.put("sms_code", value.value.trim())
                        else if (isElder) body.put("confirm_name", value.value.trim())
                        else body.put("password", value.value)
                        val r = apiDel("/api/auth/account", body)
                        // onDeleted runs before Session.clear; on failure the server's error text
                        // replaces the error state.
                        if (r.ok) { Toast.makeText(ctx, "账号已注销", Toast.LENGTH_LONG).show(); onDeleted(); Session.clear(ctx) }
                        else error.value = r.err
                    }
                }
            },
        ) {
            Text("确认注销")
        }
    }
}
