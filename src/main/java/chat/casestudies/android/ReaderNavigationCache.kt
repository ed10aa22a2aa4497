package chat.casestudies.android

import androidx.compose.runtime.saveable.SaveableStateHolder

/**
 * Keeps the saveable state holder and reader history together as one value.
 */
class ReaderNavigationCache(
    internal val holder: SaveableStateHolder,
    internal val history: ReaderNavigationHistory
)
