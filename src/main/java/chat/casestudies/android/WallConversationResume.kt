/*
 * A callback object that resumes a conversation, looking up its index in model.conversations when
 * invoked.
 */
package chat.casestudies.android

internal class WallConversationResume(private val model: AppModel, private val conversation: Conversation) : () -> Unit {
    override fun invoke() = model.resume(model.conversations.indexOf(conversation))
}
