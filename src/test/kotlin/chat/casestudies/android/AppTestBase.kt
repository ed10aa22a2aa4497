/*
 * Base for app tests: one JUnit rule chain starts the stub and prepares prefs, then launches
 * MainActivity. Its helpers wait while advancing Robolectric's paused main looper. Subclasses set
 * up state in prepare, after the endpoint and locale are written and before the activity exists,
 * and model reads AppModel from the running activity.
 */
package chat.casestudies.android

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import chat.casestudies.stub.CaseStudiesStub
import java.time.Duration
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the real MainActivity against the stub server, started in-process; the endpoint setting
 * points the app at it before the activity starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTestBase {
    val stub = CaseStudiesStub()
    val prefs get() = ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("library", Context.MODE_PRIVATE)
    private val server = object : ExternalResource() {
        // Order matters: the factory reset and prefs come first, so prepare sees the endpoint, and
        // all of it finishes before compose launches the activity.
        override fun before() { freshViewModelFactory(); stub.start(); prefs.edit().putString("endpoint", stub.url).putString("locale", "en").commit(); prepare() }
        override fun after() { stub.close() }
    }
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * server is the outer rule, so it runs before the activity launches and closes the stub only
     * after the activity rule is done.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Robolectric keeps AndroidViewModelFactory's static instance, and with it the first test's Application and
     * prefs, across tests; each test starts from a new one.
     */
    private fun freshViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    /** Runs before the activity starts, after the endpoint is set. */
    open fun prepare() {}

    /**
     * Asked of the activity's ViewModelProvider each time, which gives the same AppModel while the
     * activity lives.
     */
    val model: AppModel get() = ViewModelProvider(compose.activity as ComponentActivity)[AppModel::class.java]

    fun waitFor(text: String, substring: Boolean = true, timeout: Long = 15_000) =
        waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Moves the paused main looper's clock along while waiting, so delayed work (e.g. a search's pause) runs. */
    fun waitUntil(timeout: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

    /** Signs in through AppModel.login, as the login button does. */
    fun signIn(handle: String = "ada", password: String = "correct-horse-42") {
        // login is a suspend call, so it runs in the activity's lifecycleScope; runCatching drops
        // a failure, and the wait below then times out.
        compose.runOnUiThread { compose.activity.lifecycleScope.launch { runCatching { model.login(handle, password) } } }
        waitUntil { model.userId != null }
    }
}
