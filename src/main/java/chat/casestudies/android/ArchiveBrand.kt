/*
 * Holds an archive's id, host, display color and symbol as one immutable value.
 */
package chat.casestudies.android

import androidx.compose.ui.graphics.Color

data class ArchiveBrand(
    val id: String,
    val host: String,
    val color: Color,
    val symbol: String
)
