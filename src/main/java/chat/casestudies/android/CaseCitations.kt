package chat.casestudies.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

// Renders inline `[n]` citations as source-numbered links. A citation index maps to
// `sources[n-1]`; a URL that fails `safeAnswerLink` renders as inert text.
private val citationMarker = Regex("""(?<![\\\[])\[([1-9][0-9]{0,2})\](?!\])""")

/**
 * Splits [body] into runs, turning each `[n]` citation marker whose `n` maps to a valid,
 * allowlisted `sources[n-1]` URL into a linked run. Any other text, including unmatched
 * markers, stays plain.
 */
internal fun caseCitationRuns(body: String, sources: List<String>): List<CaseCitationRun> {
    // Runs cover the whole body in order, so concatenating their text reproduces it. An empty body
    // yields no runs.
    val runs = mutableListOf<CaseCitationRun>()
    var cursor = 0
    citationMarker.findAll(body).forEach { match ->
        if (match.range.first > cursor) {
            runs.add(CaseCitationRun(body.substring(cursor, match.range.first), null))
        }
        // The regex allows at most three digits and no leading zero, so toInt cannot overflow and
        // index is at least 1.
        val index = match.groupValues[1].toInt()
        // An index past the end of sources gives null and the marker stays plain, e.g. [3] with
        // two sources.
        val url = sources.getOrNull(index - 1)?.let(::safeAnswerLink)
        runs.add(CaseCitationRun(match.value, url))
        // range.last is inclusive, hence the + 1 to resume after the closing bracket.
        cursor = match.range.last + 1
    }
    // Trailing text after the last marker, or the whole body when nothing matched.
    if (cursor < body.length) runs.add(CaseCitationRun(body.substring(cursor), null))
    return runs
}

/**
 * Renders a section body with `[n]` citations as tappable links inline. With a null
 * [onCitationClick] a tap opens the cited source URL; with one supplied, the callback
 * receives the citation number instead.
 */
@Composable
internal fun CaseBodyText(
    body: String,
    sources: List<String>,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    onCitationClick: ((Int) -> Unit)? = null,
    /** Colour of the text and its citation links. */
    color: Color = Ink,
) {
    // Recomputed only when body or sources change.
    val runs = remember(body, sources) { caseCitationRuns(body, sources) }
    // Keyed on onCitationClick, so a new lambda each recomposition rebuilds the string.
    val annotated = remember(runs, color, onCitationClick) {
        buildAnnotatedString {
            runs.forEach { run ->
                val url = run.url
                if (url == null) {
                    append(run.text)
                } else {
                    val index = pushLink(
                        if (onCitationClick != null) {
                            // run.text is always the full marker, e.g. "[12]", so stripping both
                            // brackets yields 12.
                            LinkAnnotation.Clickable(
                                tag = run.text,
                                styles = TextLinkStyles(
                                    style = SpanStyle(color = color, textDecoration = TextDecoration.Underline),
                                ),
                                linkInteractionListener = {
                                    onCitationClick(run.text.drop(1).dropLast(1).toInt())
                                },
                            )
                        } else {
                            LinkAnnotation.Url(
                                url = url,
                                styles = TextLinkStyles(
                                    style = SpanStyle(color = color, textDecoration = TextDecoration.Underline),
                                ),
                            )
                        },
                    )
                    // finally keeps pushLink and pop balanced even if append throws.
                    try {
                        append(run.text)
                    } finally {
                        pop(index)
                    }
                }
            }
        }
    }
    Text(annotated, color = color, style = style)
}
