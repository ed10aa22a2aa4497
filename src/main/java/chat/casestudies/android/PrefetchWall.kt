/*
 * Fetches and caches, in order, each target's localized detail that prefs lack, stopping once the
 * model's generation or scope changes.
 */
package chat.casestudies.android

import java.util.concurrent.CancellationException

suspend fun prefetchWall(
    targets: List<CaseCard>,
    marker: Int,
    model: AppModel,
    userScope: String,
    language: String,
    repo: Repository
) {
    for (target in targets) {
        if (marker != model.generation || userScope != model.scope) break
        val key = detailCacheKey(userScope, target.key, language)
        if (!model.prefs.contains(key)) {
            try {
                val query = target.copy(locale = language)
                val fetched = repo.detail(query)
                // Checked again after the suspending fetch, so a late result is not stored under a
                // changed generation or scope.
                if (marker == model.generation && userScope == model.scope)
                    model.prefs.edit().putString(key, fetched.json().toString()).apply()
            } catch (error: Exception) {
                // Cancellation must propagate rather than end the loop quietly.
                if (error is CancellationException) throw error
                // A failed fetch stops the rest of the prefetch.
                break
            }
        }
    }
}
