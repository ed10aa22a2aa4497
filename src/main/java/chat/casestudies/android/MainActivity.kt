package chat.casestudies.android

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    private lateinit var model: AppModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Words.load(this)
        model = ViewModelProvider(this)[AppModel::class.java]
        enableEdgeToEdge()
        // On recreation the old intent comes back, so it is replayed only while a Google sign-in
        // is still pending.
        if (savedInstanceState == null || model.googlePending) handleAuth(intent)
        setContent {
            CaseTheme(model.locale, model.appearance) {
                // System bar icons and the navigation bar colour follow the app theme,
                // which may differ from the system theme.
                val dark = LocalDark.current
                val restingBar = MaterialTheme.colorScheme.background
                SideEffect {
                    val insets = WindowCompat.getInsetsController(window, window.decorView)
                    insets.isAppearanceLightStatusBars = !dark
                    insets.isAppearanceLightNavigationBars = !dark
                    window.setNavigationBarColor(restingBar.toArgb())
                    // Without this, API 29 and later may draw a contrast scrim over the chosen
                    // navigation bar colour.
                    if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false)
                }
                CaseStudiesApp(model = model, onSignIn = { openGoogle() })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every return to the foreground, including coming back from the browser.
        if (::model.isInitialized) model.refreshAccount()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the callback as the current intent so that a recreated activity sees it.
        setIntent(intent)
        handleAuth(intent)
    }

    private fun handleAuth(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "casestudies-android") model.googleCallback(uri.toString())
    }

    private fun openGoogle() {
        try {
            val url = Uri.parse(model.beginGoogle())
            startActivity(Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: Exception) {
            model.cancelGoogle(); model.setAuthError("google_failed")
        }
    }
}
