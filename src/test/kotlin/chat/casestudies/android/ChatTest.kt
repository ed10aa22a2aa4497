/*
 * Compose UI tests of the chat tab, run against the stub server through AppTestBase's compose rule
 * and app model. Each test opens the chat and taps an archive by its content description, then
 * asks through the text field and send button. Tests wait on model state such as chatting,
 * messages, conversations and wall rather than on fixed delays. Labels are looked up by ui key in
 * English, so text checks follow the string tables and not literals.
 */
package chat.casestudies.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTestBase() {
    private val question = "Why did New Coke fail the taste tests?"

    private fun en(key: String) = ui("en", key)
    /**
     * The match is substring-based and ignores case, so it also finds text inside longer messages.
     * fetchSemanticsNodes gives an empty list rather than failing when nothing matches, which lets
     * waitUntil poll it.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Passing null skips the archive tap.
     */
    private fun openChat(archive: String? = "archive-one.example") {
        compose.onNodeWithText(en("tab.chat")).performClick()
        archive?.let { compose.onNodeWithContentDescription(it).performClick() }
    }

    /**
     * The field is cleared before typing, so a second call replaces the text instead of appending
     * to it. onNode fails unless exactly one node on screen has a set-text action.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    private fun ask(text: String = question, answered: Boolean = true) {
        type(text)
        compose.onNodeWithContentDescription(en("askSend")).performClick()
        // With answered, this waits until streaming has stopped and the last message has non-blank
        // content. Tests that expect an error, or that act while the answer is still streaming,
        // pass false.
        if (answered) waitUntil { !model.chatting && model.messages.lastOrNull()?.content?.isNotBlank() == true }
    }

    @Test
    fun answerCitesTheArchiveAndOpensACase() {
        openChat()
        // The archive is tapped by its host text, but the model keeps its archive id.
        assertEquals(setOf("mistake"), model.chatArchives)
        ask(answered = false)
        waitFor(question)
        waitUntil { model.messages.lastOrNull()?.references?.isNotEmpty() == true }
        assertTrue(model.messages.last().references.all { it.archive == "mistake" })
        waitUntil { shown("archive-one.example") }
        // substring = false picks the reference whose text is exactly the case title, not the
        // question that contains it. Scrolling first makes the reference reachable in a long
        // transcript.
        compose.onAllNodesWithText("New Coke", substring = false)[0].performScrollTo().performClick()
        waitUntil { model.selected?.id == "new-coke" && model.detail != null }
    }

    @Test
    fun questionRules() {
        openChat()
        type("ab")
        compose.onNodeWithContentDescription(en("askSend")).assertIsNotEnabled()
        // "ab" is refused but this two-character string passes, and both have length 2. So the
        // minimum is not a plain count of characters.
        type("日本")
        compose.onNodeWithContentDescription(en("askSend")).assertIsEnabled()
    }

    @Test
    fun stopKeepsTheQuestion() {
        openChat()
        // The stub answers while it holds its lock, so holding it keeps the answer pending.
        val lock = stub.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(stub)!!
        synchronized(lock) {
            ask(answered = false)
            waitFor(en("askStop"))
            compose.onNodeWithText(en("askStop")).performClick()
        }
        waitUntil { !model.chatting }
        waitFor(question)
        // Stopping keeps the asked question and an assistant entry, and the conversation is still
        // saved.
        assertEquals(listOf("user", "assistant"), model.messages.map { it.role })
        assertTrue(model.conversations.isNotEmpty())
    }

    @Test
    fun newChatListsResumesAndDeletesTheEarlierOne() {
        openChat()
        ask()
        compose.onNodeWithContentDescription(en("askNewChat")).performClick()
        // Waiting until the question is gone shows that the old transcript has left the screen
        // before the test checks that the messages are empty.
        waitUntil { !shown(question) }
        assertTrue(model.messages.isEmpty())
        compose.onNodeWithContentDescription(en("askHistory")).performClick()
        waitFor(question)
        compose.onNodeWithText(question).performClick()
        waitUntil { model.messages.size == 2 }
        waitFor(question)
        // After resuming, the history label no longer shows as text on screen.
        assertFalse(shown(en("askHistory")))
        compose.onNodeWithContentDescription(en("askHistory")).performClick()
        // This deletes the only saved conversation, which is also the open one, so both the list
        // and the transcript become empty.
        compose.onNodeWithContentDescription(en("delete")).performClick()
        waitUntil { model.conversations.isEmpty() && model.messages.isEmpty() }
    }

    @Test
    fun requestMoreMarksTheArchive() {
        signIn()
        openChat()
        ask()
        // The button label fills %s with the archive's host, so the test builds the same string.
        // The model records the archive id.
        compose.onNodeWithText(en("askRequestMore").replace("%s", "archive-one.example")).performScrollTo().performClick()
        waitUntil { "mistake" in model.requestedArchives }
        waitFor(en("askRequested"))
    }

    @Test
    fun pinPutsTheChatOnTheWall() {
        signIn()
        openChat()
        ask()
        compose.onNodeWithContentDescription(en("askPin")).performClick()
        waitUntil { model.pinnedChatId != null && model.wall.any { it.id == model.pinnedChatId } }
    }

    @Test
    fun spentQuotaShowsItsErrorAndRestoresTheTranscript() {
        signIn()
        openChat()
        ask()
        val before = model.messages
        // Spending the quota between two questions makes the stub answer the next chat with a
        // single error event.
        stub.spendQuota("ada")
        ask("What did Kodak miss about digital cameras?", answered = false)
        waitFor("questions for today")
        // The failed question is rolled back: the transcript equals the one before it, and the new
        // question's text is not shown.
        assertEquals(before, model.messages)
        assertFalse(shown("Kodak miss"))
    }
}
