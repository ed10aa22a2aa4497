/*
 * A callback object that toggles the given case card through the model.
 */
package chat.casestudies.android

internal class WallCaseToggle(private val model: AppModel, private val card: CaseCard) : () -> Unit {
    override fun invoke() = model.toggle(card)
}
