/*
 * Checks the browse tab against the stub through its tagged nodes: the archives home, an archive's
 * paged list, its filters, and a failed search with retry. counted and listed wait until the list
 * matches, advancing the main looper as they wait so delayed searches run.
 */
package chat.casestudies.android

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** The browse tab: the archives home, and browsing an archive against the stub (whose pages hold 3 cases). */
class BrowseTest : AppTestBase() {
    // The stub's mistake archive, newest first.
    private val mistake = listOf("Blockbuster passes on Netflix", "New Coke", "Kodak and the digital camera", "Mars Climate Orbiter")

    private fun shows(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun count(n: Int) = caseCount("en", n)
    private fun tagged(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the home list until the tagged node is composed, then returns that node.
     */
    private fun home(tag: String) = compose.onNodeWithTag("archivesHome").performScrollToNode(hasTestTag(tag)).let { compose.onNodeWithTag(tag) }
    /** The count line reads [n] cases and no search is running. */
    private fun counted(n: Int) = waitUntil { !model.loading && compose.onAllNodesWithTag("browseCount").fetchSemanticsNodes().any { node -> hasText(count(n), ignoreCase = true).matches(node) } }
    /** Scrolls the results to each title (reaching the end loads the next page). */
    private fun listed(vararg titles: String) = titles.forEach { t -> waitUntil { runCatching { compose.onNodeWithTag("browseList").performScrollToNode(hasText(t)) }.isSuccess } }

    private fun pickMistake() {
        // All five archive tiles must be loaded before one is tapped.
        waitUntil { model.archives.size == 5 }
        home("archivemistake").performClick()
    }

    @Test fun homeShowsTheArchivesWithCountsAndTheNewestCases() {
        // 16 is the sum of the five archives' counts, 4 + 3 + 3 + 3 + 3, and the home shows the
        // two newest cases.
        waitUntil { model.archives.size == 5 && model.homeCards.size == 2 }
        shows(count(16))
        shows(mistake[0]); shows(mistake[1])
        // Each entry is (id to title) to count, destructured as archive and n.
        listOf("mistake" to "Business Mistakes" to 4, "genius" to "Business Genius" to 3, "change" to "Business Change" to 3,
            "creatives" to "Creative Work" to 3, "startups" to "Startups" to 3).forEach { (archive, n) ->
            home("archive${archive.first}").assert(hasText(archive.second)).assert(hasText(count(n), ignoreCase = true))
        }
    }

    @Test fun pickingMistakeListsItsCasesPageByPageAndBackReturnsHome() {
        pickMistake()
        // 4 cases at 3 per page make two pages; scrolling to the last title in listed brings in
        // the second page.
        counted(4)
        listed(*mistake.toTypedArray())
        waitUntil { !model.loading && !model.more }
        // The second page (one case) was appended to the first (three) with no case twice.
        assertEquals(mistake, model.cards.map { it.title })
        assertEquals(4, model.cards.map { it.key }.distinct().size)
        compose.onNodeWithTag("browseBack").performClick()
        waitUntil { tagged("archivesHome") && !tagged("browseList") }
        // Going back clears both the archive and the query.
        assertEquals("" to "", model.archive to model.query)
    }

    @Test fun aQueryACategoryAndAnEraEachNarrowTheList() {
        pickMistake()
        counted(4)
        compose.onNode(hasSetTextAction()).performTextInput("coke")
        // "coke" matches only New Coke; clearing the field brings back all 4.
        counted(1); listed("New Coke")
        compose.onNodeWithContentDescription(ui("en", "clear")).performClick()
        counted(4)

        val strategy = compose.onNode(hasText(categoryText("en", "mistake", "strategy")) and hasClickAction())
        // The strategy chip narrows the list to one case, and a second click on it clears the
        // filter.
        strategy.performScrollTo().performClick()
        counted(1); listed("Blockbuster passes on Netflix")
        strategy.performClick()
        counted(4)

        // The era row is scrolled by key first, so the 1990s stop is composed before its tag is
        // tapped.
        compose.onNode(hasScrollToKeyAction() and hasAnyChild(hasTestTag("eraStop"))).performScrollToKey("1990s")
        compose.onNodeWithTag("eraStop1990s").performClick()
        counted(1); listed("Mars Climate Orbiter")
        assertEquals("1990s", model.era)
    }

    @Test fun aFailedSearchShowsTheErrorAndRetryLoadsTheResults() {
        waitUntil { model.archives.size == 5 }
        // Failing search only after the archives load keeps the home intact while the archive's
        // search fails.
        stub.failSearch = true
        pickMistake()
        shows(ui("en", "loadFailed"))
        // The retry button replaces the count line while the search has failed.
        waitUntil { tagged("browseRetry") && !tagged("browseCount") }
        stub.failSearch = false
        compose.onNodeWithTag("browseRetry").performClick()
        counted(4)
        listed(mistake[0])
        waitUntil { !tagged("browseRetry") }
    }
}
