/*
 * Posts the phone, SMS code and new password to reset the password. On success it shows a toast
 * and returns to the password login page, with the phone prefilled. On failure it shows the
 * server's error.
 */
package cn.elberen.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** 重置密码 → POST /api/auth/reset-password。 */
suspend fun resetPassword(
  ctx: Context, busy: MutableState<Boolean>, rstPhone: MutableState<String>, rstCode: MutableState<String>,
  rstPwd: MutableState<String>, phone: MutableState<String>, loginBySms: MutableState<Boolean>, page: MutableState<AuthPage>, err: MutableState<String>,
) {
  busy.value = true
  // Phone and code are trimmed; the new password is sent untrimmed, and unlike registration the
  // body is not passed through mergeDev.
  val body = JSONObject().put("phone", rstPhone.value.trim()).put("sms_code", rstCode.value.trim())
    .put("new_password", rstPwd.value)
  val r = apiPost("/api/auth/reset-password", body)
  busy.value = false
  if (r.ok) {
    Toast.makeText(ctx, "密码已重置，请用新密码登录", Toast.LENGTH_LONG).show()
    // Copying rstPhone into phone and clearing loginBySms lets the user sign in straight away with
    // the new password.
    phone.value = rstPhone.value; loginBySms.value = false; page.value = AuthPage.LOGIN
  } else err.value = r.err
}
