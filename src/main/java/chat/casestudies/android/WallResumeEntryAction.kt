/*
 * Click action that passes its entry to model.resumeWall each time it runs.
 */
package chat.casestudies.android

internal class WallResumeEntryAction(private val model: AppModel, private val entry: WallEntry) : () -> Unit {
    override fun invoke() {
        model.resumeWall(entry)
    }
}
