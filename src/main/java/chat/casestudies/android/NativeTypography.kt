/*
 * Builds Compose text styles for a wide display face, a reading face and a monospaced label
 * family, with nativeTextStyle as the single builder every style passes through. Each public style
 * reads its locale from LocalLanguage and scales the point size down for CJK locales before
 * deriving the line height from that scaled size. The legacy variants swap in their own
 * line-height formula and add a drop shadow whose alpha follows LocalDark and whose size follows
 * the screen density.
 */
package chat.casestudies.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import kotlin.math.round

val Mono = FontFamily(
    Font(R.font.plex_mono_regular, FontWeight.Normal),
    Font(R.font.plex_mono, FontWeight.Medium),
    Font(R.font.plex_mono_semibold, FontWeight.SemiBold),
    Font(R.font.plex_mono_bold, FontWeight.Bold)
)

internal val archiveFace get() = NativeFontFaces.archivo(700, 100)
internal val display get() = NativeFontFaces.archivo(800, 62)
internal val reading get() = NativeFontFaces.reading(400, 17, false)
/**
 * Any locale starting with "zh" counts, so "zh-Hant" does too, but "ja" and "ko" must match
 * exactly, which means "ja-JP" is not treated as CJK.
 */
internal fun isCJK(locale: String) = locale.startsWith("zh") || locale in listOf("ja", "ko")
// CJK glyphs render larger, so their point size is scaled down and rounded.
internal fun archivoPointSize(size: Float, width: Int, locale: String) =
    if (isCJK(locale)) round(size * if (width < 80) .82f else .88f) else size
/**
 * For example, 17 in "ja" becomes round(15.98) = 16.
 */
internal fun readingPointSize(size: Float, locale: String) = if (isCJK(locale)) round(size * .94f) else size
/**
 * Font synthesis is turned off, so weights or italics missing from the family are not faked. Font
 * padding is excluded, and line height is spread proportionally above and below the text with no
 * trimming.
 */
private fun nativeTextStyle(family: FontFamily, size: Float, lineHeight: Float, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontSize = size.sp, fontWeight = weight, fontSynthesis = FontSynthesis.None, fontFamily = family,
        lineHeight = lineHeight.sp, platformStyle = androidx.compose.ui.text.PlatformTextStyle(false),
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Proportional, LineHeightStyle.Trim.None))
@Composable
fun archivoStyle(size: Float, weight: Int = 600, width: Int = 100, locale: String = LocalLanguage.current): TextStyle {
    val point = archivoPointSize(size, width, locale)
    // For example, size 42 at width 62 in "en" gives 42 × 1.04 = 43.68sp.
    val line = if (isCJK(locale)) 1.22f else if (width < 80) 1.04f else 1.15f
    return nativeTextStyle(NativeFontFaces.archivo(weight, width), point, point * line, FontWeight(weight))
}
@Composable fun readingStyle(size: Float = 17f, weight: Int = 400, italic: Boolean = false, locale: String = LocalLanguage.current): TextStyle {
    val point = readingPointSize(size, locale)
    // The face is requested with the point size truncated to Int. Line height at 17 is 17 × 1.25 +
    // 4 = 25.25sp.
    return nativeTextStyle(NativeFontFaces.reading(weight, point.toInt(), italic), point, point * 1.25f + 4f, FontWeight(weight)).copy(fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal)
}
@Composable fun labelStyle() = nativeTextStyle(Mono, 11f, 16f, FontWeight.Medium).copy(letterSpacing = 1.2.sp)
/**
 * In "ja", 42 × 0.82 = 34.44 rounds to 34, and the line height is 34 × 1.22 = 41.48sp.
 */
@Composable fun displayStyle(size: Int = 42) = archivoStyle(size.toFloat(), 800, 62)

/**
 * Negative leading is clamped to zero only for CJK. Reading size 17 with leading 6 in "en" gives
 * 17 + 6 = 23.
 */
internal fun legacyReaderLineHeight(size: Float, leading: Float, locale: String, display: Boolean = false): Float {
	val point = if (display) archivoPointSize(size, 62, locale) else readingPointSize(size, locale)
	val factor = if (isCJK(locale)) 1.3f else if (display) 1.088f else 1.0f
	val extra = if (isCJK(locale)) leading.coerceAtLeast(0f) else leading
	return point * factor + extra
}
internal fun legacyReaderGlyphShadow(dark: Boolean, density: Float): Shadow {
	// Throws IllegalArgumentException for zero, negative, NaN or infinite density.
	require(density.isFinite() && density > 0f)
	return Shadow(
		color = Color.Black.copy(alpha = if (dark) 0.60f else 0.16f),
		offset = Offset(x = 0f, y = 12f * density),
		blurRadius = 16f * density
	)
}
@Composable
internal fun legacyReaderTextShadow(): Shadow = legacyReaderGlyphShadow(LocalDark.current, LocalDensity.current.density)
@Composable
internal fun legacyReadingStyle(size: Float = LegacyReaderSpec.bodySize, leading: Float = LegacyReaderSpec.bodyLeading, locale: String = LocalLanguage.current): TextStyle {
	val point = readingPointSize(size, locale)
	// Passes the unscaled size because legacyReaderLineHeight applies the CJK scaling itself.
	return nativeTextStyle(NativeFontFaces.reading(400, point.toInt(), false), point, legacyReaderLineHeight(size, leading, locale))
		.copy(shadow = legacyReaderTextShadow())
}
@Composable
internal fun legacyArchivoStyle(size: Float, weight: Int = 600, width: Int = 100, leading: Float = 1f, locale: String = LocalLanguage.current): TextStyle {
	val point = archivoPointSize(size, width, locale)
	val factor = if (isCJK(locale)) 1.3f else 1.088f
	val extra = if (isCJK(locale)) leading.coerceAtLeast(0f) else leading
	val lineHeight = (point * factor + extra).sp
	// The legacy line height replaces archivoStyle's, using the display formula for any width.
	return archivoStyle(size, weight, width, locale).copy(shadow = legacyReaderTextShadow(), lineHeight = lineHeight)
}
@Composable
internal fun legacyLabelStyle() = labelStyle().copy(shadow = legacyReaderTextShadow())
