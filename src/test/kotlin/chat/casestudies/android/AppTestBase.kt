package chat.casestudies.android

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import chat.casestudies.stub.CaseStudiesStub
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        override fun before() { stub.start(); prefs.edit().putString("endpoint", stub.url).putString("locale", "en").commit(); prepare() }
        override fun after() { stub.close() }
    }
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /** Runs before the activity starts, after the endpoint is set. */
    open fun prepare() {}

    val model: AppModel get() = ViewModelProvider(compose.activity as ComponentActivity)[AppModel::class.java]

    fun waitFor(text: String, substring: Boolean = true, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(timeout: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeout, condition)

    /** Signs in through AppModel.login, as the login button does. */
    fun signIn(handle: String = "ada", password: String = "correct-horse-42") {
        compose.runOnUiThread { compose.activity.lifecycleScope.launch { model.login(handle, password) } }
        waitUntil { model.userId != null }
    }
}
