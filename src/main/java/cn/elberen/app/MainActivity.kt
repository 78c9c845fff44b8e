package cn.elberen.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

import org.json.JSONObject

/** The crash handler this process installed, so a recreated activity does not wrap it again. */
private var crashHandler: Thread.UncaughtExceptionHandler? = null

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 未捕获异常兜底：app 崩时把日志存盘并上报，再交回原有的处理器。
        val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
        val crashLog = File(filesDir, "crash.log")
        // The handler is installed before Session.load and setContent, so crashes during that
        // setup are captured too; not again over itself when the activity is recreated.
        if (crashHandler == null || prevHandler !== crashHandler) Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler { thread, throwable ->
            try {
                val log = StringBuilder()
                log.append("${Date()} ${thread.name}: ${throwable}\n")
                // Only the top 30 frames are kept, and the cause chain is not written.
                throwable.stackTrace.take(30).forEach { log.append("  at $it\n") }
                val traceText = log.toString()
                // 1) 本地写文件（联网与否都存）
                crashLog.appendText(traceText)
                // 2) POST 到服务器
                val payload = JSONObject()
                    .put("version", "5.1(28)")
                    .put("trace", traceText).toString()
                // The upload runs on its own thread because the crashing thread may be the main
                // thread, where network calls throw.
                val sender = Thread {
                    try {
                        val conn = (URL(System.getProperty("yax.crash.url", "https://app.example/api/crash-report")).openConnection() as HttpURLConnection).apply {
                            requestMethod = "POST"; connectTimeout = 5000; readTimeout = 5000
                            doOutput = true; setRequestProperty("Content-Type", "application/json")
                        }
                        conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                        conn.inputStream.readBytes()
                    } catch (_: Exception) {}
                }
                // The wait is capped at 2.5s, shorter than the 5s timeouts, so a slow upload may
                // be cut off.
                sender.start(); sender.join(2500)  // 最多等 2.5s 发出去再让系统杀
            } catch (_: Exception) {}
            // This always runs after logging, because failures above are swallowed.
            prevHandler?.uncaughtException(thread, throwable)
        }.also { crashHandler = it })

        // 边到边显示。
        enableEdgeToEdge()
        Session.load(this)
        ReminderReceiver.ensureChannel(this)
        setContent { AppRoot() }
    }
}
