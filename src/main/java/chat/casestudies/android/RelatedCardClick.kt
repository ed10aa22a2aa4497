/*
 * A no-argument click callback that hands its bound card to onRelated.
 */
package chat.casestudies.android

internal class RelatedCardClick(
  private val onRelated: (CaseCard) -> Unit,
  private val card: CaseCard,
) : Function0<Unit> {
  override fun invoke() {
    onRelated(card)
  }
}
