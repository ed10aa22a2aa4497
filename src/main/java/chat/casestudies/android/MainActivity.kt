package chat.casestudies.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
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
            model.cancelGoogle(); model.authError = "google_failed"
        }
    }
}

// The shell: the page of the active tab above the tab bar, the reader over both while a case is
// selected, and model.error over everything until dismissed.
@Composable
fun CaseStudiesApp(model: AppModel, onSignIn: () -> Unit) {
    val browsing = rememberSaveable { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        Scaffold(containerColor = AppInk.ground, bottomBar = {
            NavigationBar(containerColor = AppInk.surface) {
                listOf("chat" to Icons.Outlined.ChatBubbleOutline, "browse" to Icons.Outlined.Explore, "saved" to Icons.Outlined.Bookmarks, "account" to Icons.Outlined.AccountCircle).forEach { (tab, icon) ->
                    NavigationBarItem(selected = model.tab == tab, onClick = { model.tab = tab }, icon = { Icon(icon, null) }, label = { Text(word("tab.$tab")) })
                }
            }
        }) { padding -> Box(Modifier.padding(padding).fillMaxSize()) { CaseStudiesAppTabContent(model, browsing, onSignIn)() } }
        if (model.selected != null) DetailScreen(model, Modifier.fillMaxSize().background(AppInk.ground))
        model.error?.let { message ->
            Surface(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(16.dp), color = Ink, contentColor = Paper, shape = RoundedCornerShape(12.dp)) {
                Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    IconButton(onClick = { model.error = null }) { Icon(Icons.Outlined.Close, word("close")) }
                }
            }
        }
    }
}

@Composable fun word(key: String): String = ui(LocalLanguage.current, key)
@JvmName("wordOf") @Composable fun String.word(): String = word(this)

// A small label in mono capitals.
@Composable
fun Meta(text: String, modifier: Modifier = Modifier, color: Color = AppInk.dim) {
    Text(text.uppercase(), modifier, color = color, style = labelStyle())
}

@Composable
fun SettingsRow(label: String, value: String? = null, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = AppInk.text, style = archivoStyle(16f))
        value?.let { Text(it, color = AppInk.dim, style = labelStyle()) }
    }
}

@Composable
fun EmptyState(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = AppInk.mute, style = readingStyle(16f))
    }
}

fun openWeb(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
}

// Placeholder art: one solid shape each, in the brand's colour.
@Composable fun BrandMark(size: Int) = Box(Modifier.size(size.dp).background(Yellow, RoundedCornerShape(size.dp / 4)))
@Composable fun ArchiveIcon(brand: ArchiveBrand, size: Int) = Box(Modifier.size(size.dp).background(brand.color, RoundedCornerShape(size.dp / 4)))
@Composable fun ArchiveGlyph(brand: ArchiveBrand, color: Color, size: Int) = Box(Modifier.size(size.dp).background(color, CircleShape))
