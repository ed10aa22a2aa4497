package chat.casestudies.android

import androidx.compose.runtime.saveable.SaveableStateHolder

/**
 * Keeps the saveable state holder and reader history together as one value.
 */
class ReaderNavigationCache(
    internal val holder: SaveableStateHolder,
    internal val history: ReaderNavigationHistory
)

/** The history half of a ReaderNavigationCache; it has no members, as nothing reads one. */
class ReaderNavigationHistory
