/*
 * Holds the app's shared design and locale helpers. It maps the device locale onto a fixed set of
 * supported language tags, and it fetches translated strings through Words to build case counts
 * and category labels. It also builds the light and dark Material color schemes. CaseTheme turns
 * the appearance setting into a dark flag and publishes the locale and that flag through
 * composition locals. It then wraps content in MaterialTheme with the matching scheme and a
 * typography built from archivoStyle, readingStyle and labelStyle.
 */
package chat.casestudies.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * deviceLocale matches tags against this list, and languageNames gives each tag's native name at
 * the same index.
 */
val supportedLocales = listOf("en", "zh-Hans", "zh-Hant", "ja", "ko", "es", "fr", "de", "pt-BR")
val languageNames = listOf("English", "简体中文", "繁體中文", "日本語", "한국어", "Español", "Français", "Deutsch", "Português (Brasil)")

val Ink = Color(0xFF0E0E11)
val Paper = Color(0xFFF4F1EA)
val Yellow = Color(0xFFFFE014)
val SheetInk = Ink

/**
 * Static locals suit values that rarely change, since changing one recomposes the whole provided
 * subtree. The defaults "en" and false apply only where no CaseTheme sits above.
 */
val LocalLanguage = staticCompositionLocalOf { "en" }
val LocalDark = staticCompositionLocalOf { false }

/**
 * Chinese is split by script first, then region: zh-TW gives "zh-Hant", while zh-CN or plain zh
 * gives "zh-Hans". Every Portuguese variant, pt-PT included, becomes "pt-BR". Other languages pass
 * through only if the bare code is listed, so "de" stays "de" and "it" falls back to "en".
 */
fun deviceLocale(): String {
    val locale = java.util.Locale.getDefault()
    if (locale.language == "zh") return if (locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
    if (locale.language == "pt") return "pt-BR"
    return locale.language.takeIf { it in supportedLocales } ?: "en"
}

fun ui(locale: String, key: String): String = Words.text(locale, key)

fun caseCount(locale: String, count: Int): String {
    // The number is grouped for the locale, so 1200 under "de" becomes "1.200". Only exactly 1
    // takes the singular key; 0 and every other count use caseCountOther.
    val formatted = java.text.NumberFormat.getIntegerInstance(java.util.Locale.forLanguageTag(locale)).format(count)
    return ui(locale, if (count == 1) "caseCountOne" else "caseCountOther").replace("{count}", formatted)
}

fun categoryText(locale: String, archive: String, id: String): String {
    // Only the startups and creatives archives have their own key prefix; every other archive
    // shares the "prof." keys.
    val key = if (archive in listOf("startups", "creatives")) "$archive.$id" else "prof.$id"
    // A lookup that comes back equal to its key is treated as missing, and the id is shown with a
    // capital first letter, so "design" becomes "Design".
    return ui(locale, key).takeIf { it != key } ?: (id.replaceFirstChar { it.uppercase() })
}

/**
 * An unknown id falls back to the first brand, so the order of archiveBrands matters.
 */
fun brand(id: String): ArchiveBrand = archiveBrands.firstOrNull { it.id == id } ?: archiveBrands[0]

/**
 * Dark mode puts Paper on Ink, with Yellow as secondary. Light mode swaps Ink and Paper for
 * primary and uses its own muted surface tones.
 */
fun caseColorScheme(dark: Boolean) =
    if (dark) {
        darkColorScheme(
            primary = Paper,
            onPrimary = Ink,
            primaryContainer = Color(0xFF26262D),
            onPrimaryContainer = Paper,
            secondary = Yellow,
            onSecondary = Ink,
            secondaryContainer = Color(0xFF26262D),
            onSecondaryContainer = Paper,
            tertiaryContainer = Color(0xFF26262D),
            onTertiaryContainer = Paper,
            background = Ink,
            onBackground = Paper,
            surface = Color(0xFF17171C),
            onSurface = Paper,
            surfaceVariant = Color(0xFF1F1F25),
            onSurfaceVariant = Color(0xFFBAB8BE),
            outline = Color(0xFF484852),
            outlineVariant = Color(0xFF26262D),
            surfaceContainer = Color(0xFF1B1B21),
            surfaceContainerHigh = Color(0xFF1F1F25),
            surfaceContainerHighest = Color(0xFF26262D),
            surfaceContainerLow = Color(0xFF17171C),
            surfaceContainerLowest = Ink,
        )
    } else {
        lightColorScheme(
            primary = Ink,
            onPrimary = Paper,
            primaryContainer = Color(0xFFE3DFD6),
            onPrimaryContainer = Ink,
            secondary = Color(0xFF8F7600),
            onSecondary = Paper,
            secondaryContainer = Color(0xFFE3DFD6),
            onSecondaryContainer = Ink,
            tertiaryContainer = Color(0xFFE3DFD6),
            onTertiaryContainer = Ink,
            background = Color(0xFFEBE8E1),
            onBackground = Color(0xFF141416),
            surface = Color(0xFFF1EEE7),
            onSurface = Color(0xFF141416),
            surfaceVariant = Color(0xFFF7F5F0),
            onSurfaceVariant = Color(0xFF4B4A4F),
            outline = Color(0xFFB9B4A8),
            outlineVariant = Color(0xFFDCD8CF),
            surfaceContainer = Color(0xFFF1EEE7),
            surfaceContainerHigh = Color(0xFFEBE8E1),
            surfaceContainerHighest = Color(0xFFE3DFD6),
            surfaceContainerLow = Color(0xFFF7F5F0),
            surfaceContainerLowest = Color(0xFFFFFDF9),
        )
    }

@Composable
fun CaseTheme(locale: String, appearance: String, content: @Composable () -> Unit) {
    // Any value other than "dark" or "light", such as "system", follows the device setting.
    val dark = when (appearance) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val scheme = caseColorScheme(dark)
    // LocalDark carries the resolved flag, not the raw appearance string, so descendants see the
    // effective mode.
    CompositionLocalProvider(LocalLanguage provides locale, LocalDark provides dark) {
        // Typography slots not listed here, such as labelSmall, keep Material defaults. labelLarge
        // is labelStyle resized to 13sp with an 18sp line height.
        MaterialTheme(scheme, typography = Typography(
            displayLarge = archivoStyle(56f, 800, 62),
            displayMedium = archivoStyle(44f, 800, 62),
            displaySmall = archivoStyle(36f, 800, 62),
            headlineLarge = archivoStyle(32f, 700),
            headlineMedium = archivoStyle(28f, 700),
            headlineSmall = archivoStyle(24f, 700),
            titleSmall = archivoStyle(14f, 600),
            bodyLarge = readingStyle(17f),
            bodyMedium = readingStyle(17f),
            bodySmall = readingStyle(14f),
            titleLarge = archivoStyle(22f, 700),
            titleMedium = archivoStyle(18f, 600),
            labelLarge = labelStyle().copy(fontSize = 13.sp, lineHeight = 18.sp),
            labelMedium = labelStyle(),
        ), content = content)
    }
}

val archiveBrands = listOf(ArchiveBrand("mistake", "archive-one.example", Yellow, ""), ArchiveBrand("genius", "archive-two.example", Color(0xFF0032FF), ""), ArchiveBrand("change", "archive-three.example", Color(0xFFFF6347), ""), ArchiveBrand("creatives", "archive-four.example", Color(0xFFE6007E), ""), ArchiveBrand("startups", "archive-five.example", Color(0xFF12805C), ""))

// CJK characters count as meaningful sooner than latin text, so two of them are enough.
fun askable(text: String): Boolean { val value = text.trim(); val cjk = value.count { it.code in 0x4E00..0x9FFF || it.code in 0x3040..0x30FF || it.code in 0xAC00..0xD7AF }; return if (cjk > 0) cjk >= 2 || value.length >= 3 else value.length >= 3 }
