/*
 * A callback object that opens the given case card through the model.
 */
package chat.casestudies.android

internal class WallCaseOpen(private val model: AppModel, private val card: CaseCard) : () -> Unit {
    override fun invoke() = model.open(card)
}
