/*
 * Click action that opens the entry's card, and does nothing when the card is null.
 */
package chat.casestudies.android

internal class WallOpenCardAction(private val model: AppModel, private val entry: WallEntry) : () -> Unit {
    override fun invoke() {
        model.open(entry.card ?: return)
    }
}
