package chat.casestudies.android

import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

internal fun nativeGroupedInteger(value: Int, locale: String): String {
    val separator = DecimalFormatSymbols
        .getInstance(Locale.forLanguageTag(locale))
        .groupingSeparator
    // Long avoids abs(Int.MIN_VALUE) overflow; reversing groups from the right, so 1234567 gives
    // 1,234,567.
    val reversed = abs(value.toLong()).toString().reversed()
    val grouped = reversed.chunked(3).joinToString(separator.toString()).reversed()
    return (if (value < 0) "-" else "") + grouped
}
