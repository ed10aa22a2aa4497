/*
 * Turns a small Markdown subset in answer text into one Compose styled text. answerLines
 * normalizes line endings, recognizes headings and bullets, and passes each line's remaining
 * content to answerRuns. answerRuns scans that content character by character and emits plain,
 * code, bold and link runs. A link target must pass safeAnswerLink, otherwise the bracket text
 * stays literal. AnswerText caches the parse for each source and nests each run's style and link
 * annotation inside its line's style.
 */
package chat.casestudies.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import java.net.URI

// Allow only https/http links whose host is non-empty and that carry no userinfo.
fun safeAnswerLink(raw: String): String? = try {
    val uri = URI(raw)
    val scheme = uri.scheme?.lowercase()
    if ((scheme == "https" || scheme == "http") && !uri.host.isNullOrBlank() &&
        uri.userInfo == null) uri.toASCIIString() else null
} catch (_: Exception) {
    null
}

/**
 * Converting "\r\n" before the split keeps a trailing '\r' out of each line.
 */
fun answerLines(source: String): List<AnswerLine> =
    source.replace("\r\n", "\n").split('\n').map { raw ->
        val heading = Regex("^(#{1,6})[ \\t]+(.+)$").matchEntire(raw)
        // Up to six leading spaces are kept as indentation, so "  - item" gets the prefix "  • ".
        val bullet = Regex("^( {0,6})[-*+] +(.+)$").matchEntire(raw)
        // Lines matching neither pattern are parsed whole, markers included.
        val content = heading?.groupValues?.get(2) ?: bullet?.groupValues?.get(2) ?: raw
        AnswerLine(
            runs = answerRuns(content),
            heading = heading?.groupValues?.get(1)?.length ?: 0,
            prefix = bullet?.groupValues?.get(1)?.plus("• ").orEmpty(),
        )
    }

// Splits one line into plain, bold, inline code and link runs.
private fun answerRuns(source: String): List<AnswerRun> {
    val runs = mutableListOf<AnswerRun>()
    val plain = StringBuilder()

    fun flush() {
        if (plain.isNotEmpty()) {
            runs.add(AnswerRun(plain.toString()))
            plain.clear()
        }
    }

    var index = 0
    while (index < source.length) {
        // An escaped character such as "\*" is appended literally, so it can never open a span.
        if (source[index] == '\\' && index + 1 < source.length &&
            source[index + 1] in "\\`*_[]#") {
            plain.append(source[index + 1])
            index += 2
            continue
        }

        // Backticks next to another backtick fall through to plain text.
        val isSingleBacktick = source[index] == '`' &&
            (index == 0 || source[index - 1] != '`') &&
            (index + 1 >= source.length || source[index + 1] != '`')

        if (isSingleBacktick) {
            val codeStart = index + 1
            // For "a `b` c", codeStart is 3 and closing is 4, which gives the code run "b".
            val closing = source.indexOf('`', startIndex = codeStart)
            // Only a non-empty span closed by a single backtick becomes code.
            if (closing > codeStart &&
                (closing + 1 >= source.length || source[closing + 1] != '`')) {
                flush()
                runs.add(AnswerRun(source.substring(codeStart, closing), code = true))
                index = closing + 1
                continue
            }
        }

        val marker = when {
            source.startsWith("**", index) -> "**"
            source.startsWith("__", index) -> "__"
            else -> null
        }
        if (marker != null) {
            val contentStart = index + marker.length
            // For "**x**", contentStart is 2 and closing is 3. "****" fails the check and stays
            // literal. A single * or _ is never treated as a marker.
            val closing = source.indexOf(marker, startIndex = contentStart)
            if (closing > contentStart) {
                flush()
                // The inner text is parsed recursively, so code or links inside it keep their kind
                // and are also marked bold.
                runs.addAll(answerRuns(source.substring(contentStart, closing))
                    .map { it.copy(bold = true) })
                index = closing + marker.length
                continue
            }
        }

        if (source[index] == '[') {
            val labelEnd = source.indexOf("](", startIndex = index + 1)
            val targetEnd = labelEnd.takeIf { it > index + 1 }
                ?.let { source.indexOf(')', startIndex = it + 2) }
            val target = targetEnd?.takeIf { it > labelEnd!! + 2 }
                ?.let { source.substring(labelEnd!! + 2, it) }
            val safeTarget = target?.let(::safeAnswerLink)
            if (safeTarget != null) {
                flush()
                // The label is not parsed for markers and is used as literal link text.
                runs.add(AnswerRun(source.substring(index + 1, labelEnd!!), url = safeTarget))
                index = targetEnd!! + 1
                continue
            }
        }

        // Anything unmatched, including unclosed markers, is copied as plain text.
        plain.append(source[index])
        index++
    }

    // This emits any trailing plain text. An empty line yields no runs.
    flush()
    return runs
}

// Renders the parsed lines as one annotated text with heading, bold, code and link styles.
@Composable
fun AnswerText(source: String, modifier: Modifier = Modifier) {
    // Theme values are keys of the second remember, so a theme change rebuilds the text without
    // re-parsing.
    val lines = remember(source) { answerLines(source) }
    val headingFamily = displayStyle(28).fontFamily
    val codeBackground = MaterialTheme.colorScheme.surfaceVariant
    val linkColor = MaterialTheme.colorScheme.onSurface
    val text = remember(lines, headingFamily, codeBackground, linkColor) {
        buildAnnotatedString {
            lines.forEachIndexed { index, line ->
                val lineStyle = if (line.heading > 0) {
                    SpanStyle(
                        fontSize = if (line.heading == 1) 28.sp else if (line.heading == 2) 25.sp else 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = headingFamily,
                    )
                } else {
                    SpanStyle()
                }
                withStyle(lineStyle) {
                    append(line.prefix)
                    for (run in line.runs) {
                        withStyle(
                            SpanStyle(
                                fontSize = if (run.code) 14.sp else TextUnit.Unspecified,
                                fontWeight = if (run.bold) FontWeight.Bold else null,
                                fontFamily = if (run.code) Mono else null,
                                background = if (run.code) codeBackground else Color.Unspecified,
                            )
                        ) {
                            val url = run.url
                            if (url != null) {
                                withLink(
                                    LinkAnnotation.Url(
                                        url,
                                        TextLinkStyles(
                                            SpanStyle(
                                                color = linkColor,
                                                textDecoration = TextDecoration.Underline,
                                            )
                                        ),
                                    )
                                ) {
                                    append(run.text)
                                }
                            } else {
                                append(run.text)
                            }
                        }
                    }
                }
                // Lines are joined with a newline but none follows the last. A source ending in
                // "\n" still ends with a blank line.
                if (index < lines.lastIndex) {
                    append('\n')
                }
            }
        }
    }
    // bodyLarge is the base style, and the spans override parts of it.
    Text(text, modifier, style = MaterialTheme.typography.bodyLarge)
}
