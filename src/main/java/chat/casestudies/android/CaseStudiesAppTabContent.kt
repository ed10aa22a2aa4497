/*
 * Chooses the screen for model.tab; on the browse tab, the shared browsing flag switches between
 * the archive home and the results list. Picking an archive resets the category and era, shows the
 * results and runs a search.
 */
package chat.casestudies.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Renders the page for the active tab.
internal class CaseStudiesAppTabContent(private val model: AppModel, private val browsing: MutableState<Boolean>, private val onGoogle: () -> Unit) {
    @Composable operator fun invoke() {
        when (model.tab) {
            "chat" -> ChatScreen(model)
            "browse" -> {
                if (browsing.value) {
                    BrowseScreen(model, { onBrowseBack(model, browsing) })
                }
                else {
                    ArchivesHome(model, { id ->
                        model.archive = id
                        // An empty id keeps the query already typed, while a non-empty id starts
                        // from a blank query.
                        if (id.length > 0) {
                            model.query = ""
                        }
                        model.category = ""
                        model.era = ""
                        browsing.value = true
                        // search() runs after every filter is set, so it reads the new values.
                        model.search()
                    })
                }
            }
            "saved" -> WallScreen(model)
            "account" -> AccountScreen(model, onGoogle)
            else -> {}
        }
    }

    // Leaves the browse results and clears the search filters.
    private fun onBrowseBack(model: AppModel, browsing: MutableState<Boolean>) {
        browsing.value = false
        model.query = ""
        model.archive = ""
    }
}
