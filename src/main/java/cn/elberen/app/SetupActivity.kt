/*
 * Restores the session and reads the "token" query parameter from the launching link, which is
 * empty when absent. It then shows SetupScreen, and on completion opens MainActivity and finishes
 * itself.
 */
package cn.elberen.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.elberen.app.ui.YaxTheme

/** 设置页：读取链接中的 token 参数并显示 SetupScreen，完成后进入主页。 */
class SetupActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The session must be loaded before loggedIn and role are read below.
        Session.load(this)

        val setupToken = intent?.data?.getQueryParameter("token").orEmpty()

        setContent {
            YaxTheme {
                // This is true only for a logged-in user whose role is exactly "elder".
                val elderView = Session.loggedIn && Session.user?.role == "elder"
                SetupScreen(setupToken, elderView) {
                    startActivity(Intent(this@SetupActivity, MainActivity::class.java))
                    finish()
                }
            }
        }
    }
}
