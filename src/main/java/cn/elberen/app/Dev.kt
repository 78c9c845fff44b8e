/*
 * Builds device identifiers and a JSON device report, and asks the server for demo accounts.
 * fingerprint uses ANDROID_ID or an empty string, while looseFp hashes manufacturer, model and
 * screen size instead. body bundles these with the timezone offset and locale, and demo posts
 * through mergeDev, returning data only when the response is ok.
 */
package cn.elberen.app

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** 设备标识与设备信息上报体。 */
object Dev {
  fun fingerprint(ctx: Context): String =
    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

  private fun screen(ctx: Context): String {
    val dm = ctx.resources.displayMetrics
    return "${dm.widthPixels}x${dm.heightPixels}"
  }

  /**
   * Each digest byte becomes two lowercase hex digits, so the result is always 64 characters.
   */
  private fun sha(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
      .joinToString("") { "%02x".format(it) }

  /** 宽松指纹（不含 ANDROID_ID）：厂商|型号|屏幕分辨率 的 SHA-256 */
  fun looseFp(ctx: Context): String = sha("${Build.MANUFACTURER}|${Build.MODEL}|${screen(ctx)}")

  /** 设备型号类别：小写厂商:型号 */
  fun devClass(): String = "${Build.MANUFACTURER.lowercase()}:${Build.MODEL}"

  fun label(): String = "${Build.MANUFACTURER} ${Build.MODEL} · 药安心App"

  fun body(ctx: Context): JSONObject {
    // getOffset gives milliseconds ahead of UTC, including daylight saving now; dividing by 60000
    // and negating means UTC+8 (28800000 ms) becomes -480.
    val offMin = -(TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 60000
    return JSONObject()
      .put("device_label", label())
      .put("fingerprint", fingerprint(ctx))
      .put("loose_fp", looseFp(ctx))
      .put("dev_class", devClass())
      .put("screen", screen(ctx))
      .put("tz_offset", offMin.toString())
      .put("lang", Locale.getDefault().toString())
  }

  /** 免登录演示：服务端新建一对已绑定的示例账号 → {elder:{token,user}, family:{token,user}}；失败返回 null */
  suspend fun demo(ctx: Context): JSONObject? {
    val r = apiPost("/api/auth/demo", mergeDev(ctx, JSONObject()))
    return if (r.ok) r.data else null
  }
}
