package cn.elberen.app

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.shadows.ShadowToast

/**
 * Shared test setup: one backend stand-in (stubs/) for every test, with the app's settings pointed
 * at it before any app class reads them (TestApp, robolectric.properties' application, touches
 * it first and signs out before each test), and small helpers that go straight to the stand-in.
 */
object TestEnv {
    val backend: stubs.Backend = stubs.Backend.start().also {
        System.setProperty("yax.api.base", it.url())
        System.setProperty("yax.crash.url", it.url() + "/api/crash-report")
        System.setProperty("yax.tts.host", it.url())
    }
    /** The password newUser registers with. */
    const val PASSWORD = "abc12345"
    private var phones = (System.nanoTime() % 90_000_000).toInt()
    private val client = OkHttpClient()

    /** One request to the stand-in, as the app sends it; the reply body (`{error}` on a 4xx). */
    fun http(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val b = Request.Builder().url(backend.url() + path)
            .method(method, (body ?: JSONObject().takeIf { method in listOf("POST", "PUT", "PATCH") })
                ?.toString()?.toRequestBody("application/json".toMediaType()))
        token?.let { b.header("Authorization", "Bearer $it") }
        return client.newCall(b.build()).execute().use { JSONObject(it.body!!.string().ifBlank { "{}" }) }
    }

    /** Registers a new user with a fresh phone (send-code, then register); returns `{token, user}`. */
    @Synchronized fun newUser(role: String, name: String): JSONObject {
        val phone = "139%08d".format(++phones)
        http("POST", "/api/auth/send-code", JSONObject().put("phone", phone).put("purpose", "register"))
        return http("POST", "/api/auth/register", JSONObject().put("phone", phone).put("name", name)
            .put("role", role).put("password", PASSWORD).put("confirm_password", PASSWORD)
            .put("sms_code", backend.lastCode(phone)))
    }

    /** Signs the app in with a `{token, user}` session, as the app does after a login. */
    fun signIn(ctx: Context, session: JSONObject) =
        Session.save(ctx, session.getString("token"), session.getJSONObject("user"))
}

/**
 * The tests' Application (one per test): starts the stand-in before the app's code runs, and signs
 * out, since the app's singletons (Session, Api.token, PageCache) outlive a test in the shared sandbox.
 */
class TestApp : Application() {
    override fun onCreate() { super.onCreate(); TestEnv.backend; Session.clear(this) }
}

/** Whether a node shows [t] (as a part of its text unless not [sub]). */
fun ComposeTestRule.has(t: String, sub: Boolean = true) = onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
fun ComposeTestRule.see(t: String, sub: Boolean = true) = waitUntil(10_000) { has(t, sub) }
/** Toasts come from replies posted to the main looper: let it run while waiting. */
fun ComposeTestRule.toast(t: String) = waitUntil(10_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() == t }
/** Waits for [t], then scrolls to and clicks the last (else first) node showing it. */
fun ComposeTestRule.tap(t: String, sub: Boolean = false, last: Boolean = true) {
    see(t, sub)
    val all = onAllNodesWithText(t, substring = sub)
    val n = if (last) all.onLast() else all.onFirst()
    runCatching { n.performScrollTo() }
    n.performClick(); waitForIdle()
}
