/*
 * Builds and memoizes Compose font families from two variable fonts: one set by weight and width,
 * and a reading face set by weight, text size and italic flag. Each request is stored in a
 * thread-safe map, so repeated calls with the same arguments get the same FontFamily back instead
 * of a new one. The Int-size overload forwards to the Float one, so both share one cache.
 */
package chat.casestudies.android

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.concurrent.ConcurrentHashMap

@OptIn(ExperimentalTextApi::class)
internal object NativeFontFaces {
    private val archivoCache = ConcurrentHashMap<Pair<Int, Int>, FontFamily>()
    /**
     * Keys hold the raw, unclamped size, so sizes 80 and 90 get separate entries even though both
     * end up with optical size 72.
     */
    private val newsreaderCache = ConcurrentHashMap<Triple<Int, Float, Boolean>, FontFamily>()

    /**
     * The weight sets both the FontWeight used for font matching and the weight axis, and the
     * width goes straight to the width axis.
     */
    fun archivo(weight: Int, width: Int): FontFamily {
        return archivoCache.getOrPut(weight to width) {
            FontFamily(
                Font(
                    resId = R.font.archivo,
                    weight = FontWeight(weight),
                    variationSettings = FontVariation.Settings(
                        FontVariation.weight(weight),
                        FontVariation.width(width.toFloat())
                    )
                )
            )
        }
    }

    fun reading(weight: Int, size: Int, italic: Boolean): FontFamily =
        reading(weight, size.toFloat(), italic)

    fun reading(weight: Int, size: Float, italic: Boolean): FontFamily {
        return newsreaderCache.getOrPut(Triple(weight, size, italic)) {
            FontFamily(
                Font(
                    resId = if (italic) R.font.newsreader_italic else R.font.newsreader,
                    weight = FontWeight(weight),
                    style = if (italic) FontStyle.Italic else FontStyle.Normal,
                    variationSettings = FontVariation.Settings(
                        FontVariation.weight(weight),
                        // Optical size follows the text size, clamped to 6..72 sp.
                        FontVariation.opticalSizing(
                            size.coerceIn(6f, 72f).sp
                        )
                    )
                )
            )
        }
    }
}
