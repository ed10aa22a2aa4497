/*
 * Click action that sets the shared removeState to its entry; repeated clicks store the same entry
 * again.
 */
package chat.casestudies.android

import androidx.compose.runtime.MutableState

internal class WallRemoveEntryFromListAction(private val entry: WallEntry, private val removeState: MutableState<WallEntry?>) : () -> Unit {
    override fun invoke() {
        removeState.value = entry
    }
}
