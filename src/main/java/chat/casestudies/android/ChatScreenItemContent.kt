package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.Unit
import kotlin.jvm.functions.Function4

class `MainActivityKt$ChatScreen$5$invoke$lambda$3$lambda$2$$inlined$items$default$4`(
    private val items: List<Int>,
    private val model: AppModel,
    private val historyDelegate: MutableState<Long>,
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
            // index must be a valid position in items.
            val item = items[index]
            composer.startReplaceGroup(717167432)
            composer.startReplaceGroup(-1746271574)
            // The stored handler is rebuilt when model or item changes, or when nothing is stored
            // yet.
            val invalid = composer.changedInstance(model) or composer.changed(item)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = `MainActivityKt$ChatScreen$5$1$1$1$1$1`(model, item, historyDelegate)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            TextButton(
                onClick as () -> Unit,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                rememberComposableLambda(
                    468045686,
                    true,
                    `MainActivityKt$ChatScreen$5$1$1$1$2`(model, item),
                    composer,
                    54,
                ),
                composer,
                805306368,
                510,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the previously composed button in place.
            composer.skipToGroupEnd()
        }
    }
}
