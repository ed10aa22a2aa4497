package chat.casestudies.android

import androidx.compose.runtime.MutableState

/**
 * Like WallRemoveEntryAction, only stores the entry in removeState.
 */
internal class WallRemoveEntryFromListAction(private val entry: chat.casestudies.android.WallEntry, private val removeState: MutableState<chat.casestudies.android.WallEntry?>) : () -> Unit {
    override fun invoke() {
        removeState.value = entry
    }
}
