/*
 * Click action that sets the shared removeState to its entry and replaces any entry already held
 * there.
 */
package chat.casestudies.android

import androidx.compose.runtime.MutableState

internal class WallRemoveEntryAction(private val entry: WallEntry, private val removeState: MutableState<WallEntry?>) : () -> Unit {
    override fun invoke() {
        removeState.value = entry
    }
}
