/*
 * Fetches a case's detail in the requested language and keeps it only if the request is still
 * current. On failure, it falls back to a cached copy or shows the error.
 */
package chat.casestudies.android

import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun loadCaseDetail(
    repo: Repository,
    card: CaseCard,
    language: String,
    marker: Int,
    model: AppModel,
    run: Int,
    userScope: String,
    cacheKey: String,
) {
    try {
        val detail = repo.detail(card.copy(locale = language))
        // The selected-key check stops a late reply from overwriting a different case opened
        // meanwhile.
        if (marker == model.generation && run == model.detailRun && model.selected?.key == card.key && model.locale == language && model.scope == userScope) {
            model.detail = detail
            model.prefs.edit().putString(cacheKey, detail.json().toString()).apply()
        }
    } catch (e: Exception) {
        // For server errors and non-API errors, the language-specific cache key is tried first,
        // then the per-scope key; a corrupt cached string yields null.
        if (e !is CancellationException && marker == model.generation && run == model.detailRun && model.locale == language && model.scope == userScope) {
            // Client errors are not covered up with a cached copy
            val cached = if (e is ApiException && e.status < 500) null else try {
                (model.prefs.getString(cacheKey, null)
                    ?: model.prefs.getString("detail_${userScope}_${card.key}", null))
                    ?.let { detailFromCache(JSONObject(it)) }
            } catch (_: Exception) { null }
            if (cached != null) {
                model.detail = cached
                model.error = ui(model.locale, "offlineCopy")
            } else {
                model.error = e.message
            }
        }
    } finally {
        if (marker == model.generation && run == model.detailRun) model.detailLoading = false
    }
}
