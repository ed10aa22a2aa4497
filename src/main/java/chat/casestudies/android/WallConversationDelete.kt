/*
 * A callback object that deletes a conversation from the model by its id.
 */
package chat.casestudies.android

internal class WallConversationDelete(private val model: AppModel, private val conversation: Conversation) : () -> Unit {
    override fun invoke() = model.deleteConversation(conversation.id)
}
