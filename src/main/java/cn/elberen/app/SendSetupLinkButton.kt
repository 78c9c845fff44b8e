/*
 * Builds a button that shares an account-setup link as plain text through the system share
 * chooser, with a message addressed to the elder by name. After launching the chooser it clears
 * the shared link state.
 */
package cn.elberen.app

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SendSetupLinkButton(
    private val elderName: String,
    private val url: String,
    private val ctx: Context,
    private val setupLinkUrl: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // The link state is cleared as soon as the chooser opens, whether or not the user goes on
        // to send it.
        TextButton(
            onClick = {
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // The shared text is a greeting starting with the elder's name, then a
                    // newline, then the raw url.
                    putExtra(Intent.EXTRA_TEXT, elderName + "，这是孩子给您开通药安心的链接，点开后按「是我，开始使用」就行：\n" + url)
                    type = "text/plain"
                }
                ctx.startActivity(Intent.createChooser(sendIntent, "把开账号链接发给 " + elderName))
                setupLinkUrl.value = null
            }
        ) {
            Text("发送链接")
        }
    }
}
