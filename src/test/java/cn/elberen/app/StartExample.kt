package cn.elberen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start example (not a test; README: `mvn -B test -Dtest=StartExample`): the backend stand-in
 * on a loopback port, MainActivity under Robolectric, the splash routes; prints the texts on the
 * screen and writes target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartExample {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        println("backend stand-in: ${TestEnv.backend.url()}")
        rule.mainClock.advanceTimeBy(3_000) // the splash routes after 2.4 s
        rule.waitForIdle(); Thread.sleep(1_000); rule.waitForIdle() // replies from the stand-in
        fun texts(n: SemanticsNode): List<String> = (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }.filter { it.isNotBlank() } + n.children.flatMap(::texts)
        println("screen texts:"); texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png (${v.width}x${v.height})")
    }
}
