package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlin.Unit
import kotlin.jvm.functions.Function4

class `MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$4`(
    private val items: List<Int>,
    private val one: String,
    private val promptDelegate: MutableState<String>,
    private val examplesDelegate: MutableState<Long>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record whether the scope and the index changed since the last composition.
        var dirty = changed
        // Low bits of changed: if neither is set, scope is compared here; 4 records changed, 2
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) {
                4
            } else {
                2
            }
        }
        // Bits 0x30 do the same for index: 32 records changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // The body is skipped only when the masked bits equal 0x92 (scope and index unchanged, bit
        // 0 clear) and the composer allows skipping.
        if ((dirty and 0x93) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            val item = items[index]
            // With ChatScreen$lambda$96 returning 2 and item 1, the key ends in (2 * 3 + 1) % 9 =
            // 7; non-negative inputs give 0 to 8.
            composer.startReplaceGroup(-221558368)
            // Three examples per page, cycling through nine.
            val word = word(
                "askExamples.$one.${(`ChatScreen$lambda$96`(examplesDelegate) * 3 + item) % 9}",
                composer,
                0,
            )
            sourceInformationMarkerStart(composer, 2023513938, "CC:CompositionLocal.kt#9igjgp")
            val dark = composer.consume(LocalDark)
            sourceInformationMarkerEnd(composer)
            // Paper is used only when LocalDark is true.
            val color = if (dark) Paper else Color(0xFFFFFDF9)
            val shape = RoundedCornerShape(12.dp)
            composer.startReplaceGroup(-1633490746)
            // Rebuilt when promptDelegate or word changes, so a click uses the word currently
            // shown.
            val invalid = composer.changed(promptDelegate) or composer.changed(word)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = `MainActivityKt$ChatScreen$2$2$1$2$1$1`(word, promptDelegate)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            Surface(
                onClick as () -> Unit,
                null,
                false,
                shape,
                color,
                Color(0),
                0.dp,
                0.dp,
                null,
                null,
                rememberComposableLambda(
                    -860955082,
                    true,
                    `MainActivityKt$ChatScreen$2$2$1$2$2`(word),
                    composer,
                    54,
                ),
                composer,
                0,
                6,
                998,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the previously composed surface in place.
            composer.skipToGroupEnd()
        }
    }
}
