/*
 * Builds a registration request from the form states and posts it. On success the response data
 * goes to afterLogin. On failure the server's error text is shown in err.
 */
package cn.elberen.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** 注册 → POST /api/auth/register。 */
suspend fun register(
  ctx: Context, busy: MutableState<Boolean>, regPhone: MutableState<String>, regPwd: MutableState<String>,
  regPwd2: MutableState<String>, regName: MutableState<String>, regRole: MutableState<String>, regCode: MutableState<String>, onGoHome: (String) -> Unit, err: MutableState<String>,
) {
  // busy is raised before the suspending post and lowered once it returns.
  busy.value = true
  // Phone, name and SMS code are trimmed, but both passwords are sent exactly as typed.
  val body = JSONObject().put("phone", regPhone.value.trim()).put("password", regPwd.value)
    .put("confirm_password", regPwd2.value).put("name", regName.value.trim())
    .put("role", regRole.value).put("sms_code", regCode.value.trim())
  // The body passes through mergeDev with the context before posting.
  val r = apiPost("/api/auth/register", mergeDev(ctx, body))
  busy.value = false
  if (r.ok) afterLogin(ctx, onGoHome, r.data) else err.value = r.err
}
