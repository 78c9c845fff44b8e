/*
 * Reads an image from a content Uri, decodes it downsampled, scales it so its longer side is at
 * most 1600 px, and returns it as a single-line base64 JPEG string, or null when the stream cannot
 * be opened, decoding fails or an exception is thrown.
 */
package cn.elberen.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** 读取并压缩照片为 base64 JPEG,长边不超过 1600。 */
internal fun encodeMedPhotoBase64(ctx: Context, uri: Uri): String? {
    return try {
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // 先读尺寸,按长边挑采样率
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        val longSide = maxOf(opts.outWidth, opts.outHeight)
        // Doubling the sample size until the long side is 2400 or less keeps the decoded bitmap
        // small before exact scaling; e.g. a 4000 px image gives sample 2, a 2000 px decode, then
        // scale 0.8 down to 1600 px.
        while (longSide / sample > 2400) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val src: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: return null
        // 缩到长边 <=1600
        val scale = minOf(1f, 1600f / maxOf(src.width, src.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true)
        } else src
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 82, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) { null }
}
