/*
 * Fixed reader layout numbers, kept as plain values without units: text sizes, leading, spacing,
 * padding, a corner radius, and title weight and width.
 */
package chat.casestudies.android

object LegacyReaderSpec {
    const val blockSpacing = 26f
    const val bodyLeading = 4f
    const val bodySize = 16.5f
    const val deckLeading = 3f
    const val deckSize = 19f
    const val horizontalPadding = 20f
    const val lessonCorner = 16f
    const val lessonSize = 18f
    const val titleLeading = -3f
    const val titleSize = 38f
    const val titleWeight = 800
    const val titleWidth = 62
    const val tradeSize = 24f
}
