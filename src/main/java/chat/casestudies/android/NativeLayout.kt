/*
 * Derives layout choices from window size in dp and font scale, and groups integer digits using
 * the locale's separator.
 */
package chat.casestudies.android

import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

internal data class NativeLayout(
    val widthDp: Float,
    val heightDp: Float,
    val fontScale: Float
) {
    val twoPane: Boolean get() = widthDp >= 840f && heightDp >= 480f && fontScale < 1.4f
    val readerMeasureDp: Float get() = min(680f, (widthDp - 40f).coerceAtLeast(0f))
    val archiveColumns: Int get() = if (widthDp < 340f || fontScale > 1.3f) 3 else 5
    val wallColumns: Int get() = if (widthDp >= 360f && fontScale <= 1.3f) 2 else 1
    val gutterDp: Int get() = 20
}

internal fun nativeGroupedInteger(value: Int, locale: String): String {
    val separator = DecimalFormatSymbols
        .getInstance(Locale.forLanguageTag(locale))
        .groupingSeparator
    // Converting to Long keeps Int.MIN_VALUE's magnitude from overflowing, and reversing makes
    // groups of three start at the right, so 1234567 becomes 1,234,567.
    val reversed = abs(value.toLong()).toString().reversed()
    val grouped = reversed.chunked(3).joinToString(separator.toString()).reversed()
    return (if (value < 0) "-" else "") + grouped
}
