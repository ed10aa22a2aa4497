/*
 * Runs a browse search and writes into the model only when the generation, search run and browse
 * request still match those captured at launch. Success sets cards, total, more and the completed
 * request; failure sets an error message.
 */
package chat.casestudies.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun search(
    append: Boolean,
    repo: Repository,
    request: BrowseRequest,
    offset: Int,
    marker: Int,
    model: AppModel,
    run: Int
) {
    try {
        // A fresh search waits 250 ms first, so a newer run can cancel this one before any request
        // is sent.
        if (!append) delay(250L)
        val results = repo.search(request.query, request.archive, offset, request.locale,
            request.category, request.era, request.sort, request.dial)
        if (
            marker != model.generation ||
            run != model.searchRun ||
            model.browseRequest() != request
        ) return
        // Later pages are appended, and distinctBy keeps the first card per key, so existing [a,b]
        // plus results [b,c] gives [a,b,c].
        val batch = if (offset > 0) model.cards + results.items else results.items
        model.cards = batch.distinctBy { it.key }
        model.total = results.total
        model.more = results.more
        model.completedBrowseRequest = request
    } catch (error: Exception) {
        if (
            error !is CancellationException &&
            marker == model.generation &&
            run == model.searchRun &&
            model.browseRequest() == request
        ) {
            model.searchError = ui(model.locale, "loadFailed")
            // Only a first-page failure clears the list; later pages keep what already loaded.
            if (offset == 0) {
                model.cards = emptyList()
                model.total = 0
                model.more = false
            }
            model.completedBrowseRequest = request
        }
    } finally {
        if (marker == model.generation && run == model.searchRun) model.loading = false
    }
}
