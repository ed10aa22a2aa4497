/*
 * Compose tests of the case reader, plus direct checks of the rules the reader uses to parse
 * cases. The UI tests open a case by tapping its home card. They then work the chapters, outline,
 * citations, text size, share, save, ask and offline paths through semantics nodes, comparing
 * positions by unclipped bounds in the root. The last three tests skip the UI: they fetch the
 * stub's JSON over HTTP and pass it to CaseDetail.fromApi, nativeReaderChapters, caseCitationRuns
 * and SharedCaseContent to check round trips and refusals.
 */
package chat.casestudies.android

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.height
import chat.casestudies.stub.sha256Hex
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Reading a case: DetailScreen over the tabs, from a tapped home card, against the stub. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderTest : AppTestBase() {
    // AndroidViewModelFactory keeps the Application of the first test in a static; AppModel must
    // get this test's (its preferences hold this stub's endpoint).

    private fun label(key: String, locale: String = "en") = ui(locale, key).lowercase()
    /**
     * Several nodes can carry the same text, such as a title on a home card and in the reader.
     * onLast takes the last match in tree order.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performClick()
    /**
     * The top edge in root coordinates lets tests compare vertical order and detect scrolling.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text).onFirst().getUnclippedBoundsInRoot().top

    /** Taps the home card of a case (the home holds the two newest mistakes) and waits for the reader. */
    private fun open(id: String): CaseDetail? {
        // The test waits for the home to list the card and for any earlier detail load to finish,
        // so the tap is not made too early.
        waitUntil { model.homeCards.any { it.id == id } && !model.detailLoading }
        click(model.homeCards.first { it.id == id }.title)
        waitUntil { model.selected?.id == id && !model.detailLoading }
        compose.waitForIdle()
        return model.detail
    }

    private fun save() {
        // The save button's label depends on whether the selected case is already on the wall, so
        // the matcher is built from the current state.
        val save = hasText(label(if (model.isOnWall(model.selected!!)) "reader.saved" else "reader.save"))
        // The reader list is the scrollable node that holds the first chapter heading. Scrolling
        // to the button first brings it into the lazy list so it can be tapped.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("WHAT HAPPENED"))).performScrollToNode(save)
        compose.onNode(save).performClick()
    }

    @Test fun caseOpensWithChaptersInOrderTheOutlineJumpsAndSystemBackCloses() {
        open("new-coke")
        compose.onNode(hasText("New Coke") and isHeading()).assertExists()
        // Chapter headings appear in upper case in the body. A smaller top means higher on screen.
        assertTrue(top("WHAT HAPPENED") < top("WHY IT HAPPENED"))
        val before = top("WHY IT HAPPENED")
        click(label("reader.outline"))
        waitFor("Why it happened", substring = false)
        click("Why it happened")
        // Outline entries use title case, so their disappearance shows that the outline has
        // closed.
        waitUntil { compose.onAllNodesWithText("Why it happened").fetchSemanticsNodes().isEmpty() }
        // The heading moved up, which shows that the jump scrolled the body.
        waitUntil { top("WHY IT HAPPENED") < before }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitUntil { model.selected == null }
    }

    @Test fun citationOpensTheSourcesSheetOnThatSource() {
        val d = open("new-coke")!!
        // Copies of the second source's title are counted before the tap, because the title may
        // already appear on screen.
        val count = compose.onAllNodesWithText(d.sources[1].title).fetchSemanticsNodes().size
        val text = compose.onNodeWithText("complaints flooded in", substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the paragraph's layout, which gives a box for
        // each character.
        text.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // indexOf finds the opening bracket of the second citation. Adding 1 targets the digit 2,
        // and the centre of its box is tapped.
        val box = layouts[0].getBoundingBox(layouts[0].layoutInput.text.indexOf("[2]") + 1)
        text.performTouchInput { click(box.center) }
        waitFor(ui("en", "reader.links").uppercase())
        // The sources sheet adds another node with that title, so the count rises.
        waitUntil { compose.onAllNodesWithText(d.sources[1].title).fetchSemanticsNodes().size > count }
    }

    @Test fun textSizeChanges() {
        open("new-coke")
        val paragraph = compose.onNodeWithText("Losing share to Pepsi", substring = true)
        val height = paragraph.getUnclippedBoundsInRoot().height
        click(ui("en", "reader.larger"))
        click(ui("en", "reader.larger"))
        // The paragraph's height is compared rather than a font value, so the test holds whatever
        // the size step is.
        waitUntil { paragraph.getUnclippedBoundsInRoot().height > height }
    }

    @Test fun shareSendsTitleAndLink() {
        open("new-coke")
        click(label("reader.shareInsights"))
        compose.waitForIdle()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the case title, a newline, then the case's canonical link.
        assertEquals("New Coke\nhttps://archive-one.example/w/new-coke/", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun saveKeepsAGuestsCaseLocallyAndPutsASignedInOneOnTheWall() {
        val d = open("new-coke")!!
        save()
        waitUntil { model.saved.any { it.key == d.card.key } }
        // A guest's save is kept locally only, so the wall stays empty.
        assertTrue(model.wall.isEmpty())
        signIn()
        // The test waits for the wall to load after sign-in, so the save button's label reflects
        // the signed-in wall.
        waitUntil { !model.wallLoading }
        save()
        waitUntil { model.wall.any { it.card?.id == "new-coke" } }
        waitFor(label("reader.saved"), substring = false)
    }

    @Test fun askAboutThisCaseStartsAChat() {
        open("new-coke")
        click(label("reader.ask"))
        // Asking switches to the chat tab, closes the reader and puts the case title into the
        // first message.
        waitUntil { model.tab == "chat" && model.selected == null && model.messages.firstOrNull()?.content?.contains("New Coke") == true }
    }

    @Test fun offlineACaseReadBeforeOpensFromTheCacheAndOneNeverReadOffersRetry() {
        // Blockbuster has no German text, so its stored copy is not in the requested language and
        // the reader asks the network first.
        compose.runOnUiThread { model.setLanguage("de") }
        assertEquals("Blockbuster passes on Netflix", open("blockbuster-netflix")!!.card.title)
        click(label("reader.back", "de"))
        waitUntil { model.selected == null }
        // Once the stub is closed, every later request fails, so only stored copies can show.
        stub.close()
        assertEquals("Blockbuster passes on Netflix", open("blockbuster-netflix")?.card?.title)
        // The copy read earlier opens with the offline message as the model's error.
        assertEquals(ui("de", "offlineCopy"), model.error)
        waitFor(ui("de", "offlineCopy"))
        compose.runOnUiThread { model.error = null }
        click(label("reader.back", "de"))
        // A case that was never opened has no stored copy, so the reader stays empty with an
        // error. Retry fails again and ends with loading off.
        assertNull(open("new-coke"))
        assertTrue(model.error != null)
        compose.runOnUiThread { model.error = null }
        click(label("retry", "de"))
        waitUntil { model.error != null && !model.detailLoading && model.detail == null }
    }

    // The reader's own rules, on the stub's payloads.
    private fun payload(id: String, archive: String = "mistake", lang: String = "en") = JSONObject(java.net.URL("${stub.url}/v1/archives/$archive/cases/$id?lang=$lang").readText())

    @Test fun apiPayloadSurvivesTheCacheAndBrokenOnesAreRefused() {
        val d = CaseDetail.fromApi(payload("new-coke"))
        // The cache form must round-trip to an equal CaseDetail.
        assertEquals(d, detailFromCache(JSONObject(d.json().toString())))
        // With lesson chapters left out, this payload gives exactly middle then why. The three
        // strings are only titles for chapters the reader adds itself.
        assertEquals(listOf("middle", "why"), nativeReaderChapters(d, "t", "r", "l").filterNot { it.role == "lesson" }.map { it.role })
        // Giving the first layout section an id of "other", or dropping canonicalUrl, must make
        // fromApi throw.
        val broken = payload("new-coke").apply { getJSONObject("readerLayout").getJSONArray("sections").getJSONObject(0).put("id", "other") }
        assertTrue(runCatching { CaseDetail.fromApi(broken) }.isFailure)
        assertTrue(runCatching { CaseDetail.fromApi(payload("new-coke").apply { remove("canonicalUrl") }) }.isFailure)
    }

    @Test fun legacyChaptersTakeTheirLeadsFirstAndEditionsFailBackToTheOriginal() {
        val d = CaseDetail.fromApi(payload("blockbuster-netflix"))
        val chapters = nativeReaderChapters(d, "Trade", "Relevance", "Lesson")
        // This payload gets two lead chapters ahead of the body, titled with the first two
        // arguments, and the lesson last.
        assertEquals(listOf("trade", "relevance", "middle", "why", "lesson"), chapters.map { it.role })
        assertEquals(listOf("Trade", "Relevance"), chapters.take(2).map { it.title })
        // A citation whose URL has a javascript scheme keeps its text but gets a null link.
        assertEquals(listOf("[1]" to null), caseCitationRuns("[1]", listOf("javascript:alert(1)")).map { it.text to it.url })
    }

    @Test fun reviewedEditionsDecodeOnlyWithMatchingBytesAndUrlAndGiveTheCaseTheirLocale() {
        val de = payload("ford-assembly-line", "genius", "de")
        val key = "genius:ford-assembly-line"
        val revision = de.getString("contentRevision")
        // The edition's hash fields and the review's evidence hash all reuse the revision string.
        // Only the index's sha256 over the whole text is computed.
        val edition = JSONObject().put("schemaVersion", 1).put("key", key).put("locale", "de")
            .put("revision", revision).put("sourceSha256", revision).put("editorialSha256", revision)
            .put("title", de.getString("title")).put("summary", de.getString("summary"))
            .put("sections", de.getJSONArray("sections")).put("sources", de.getJSONArray("sources"))
            .put("review", JSONObject().put("evidenceSha256", revision).put("date", "2025-03-01").put("reviewer", "desk"))
        val text = JSONObject().put("schemaVersion", 1).put("revision", revision).put("entries", JSONArray().put(edition)).toString()
        // The index holds the SHA-256 of the exact bytes, so any change, even one trailing space,
        // must fail to decode.
        val index = JSONObject().put("schemaVersion", 1).put("revision", revision).put("sha256", sha256Hex(text)).put("editionCount", 1)
            .put("url", "https://library.example/content/editions/$revision.json")
        val entries = SharedCaseContent.decode(text.toByteArray(), index, key)
        assertTrue(runCatching { SharedCaseContent.decode("$text ".toByteArray(), index, key) }.isFailure)
        val moved = JSONObject(index.toString()).put("url", "https://elsewhere.example/content/editions/$revision.json")
        // The same bytes listed under another host are refused.
        assertTrue(runCatching { SharedCaseContent.decode(text.toByteArray(), moved, key) }.isFailure)
        val applied = SharedCaseContent.applyEdition(CaseDetail.fromApi(payload("ford-assembly-line", "genius")), entries.single())
        // Applying the German edition to the English payload takes the edition's title, sets the
        // locale to de and moves the case URL to its German path.
        assertEquals(listOf("Fords Fließband", "de", "https://alpha.example/de/w/ford-assembly-line/"), listOf(applied.card.title, applied.card.locale, applied.url))
    }
}
