/*
 * Renders one account card for a lazy list: a plan badge, a title, a body carrying the total
 * archive count, the ask-quota lines and a membership button. Every value is read from the model
 * on each composition. The two MutableState values are shared with the caller and hold the
 * membership busy flag and error message. A button click sets busy, clears the error and launches
 * openMembershipPage in the given scope, passing both states along.
 */
package chat.casestudies.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// AccountScreen LazyColumn item: plan badge, ask quota and the membership button.
class AccountItemContent(
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val membershipBusy: MutableState<Boolean>,
    private val membershipError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(
                Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives this label all leftover row width, which pushes the badge to
                    // the right end.
                    Meta(word("cmpRowArchive"), Modifier.weight(1f))
                    // The badge reads "PRO" only when plan equals "pro" exactly. Any other value
                    // shows the free label.
                    Text(
                        text = if (model.plan == "pro") "PRO" else word("acctPlanFree"),
                        modifier =
                            Modifier.clip(RoundedCornerShape(6.dp))
                                .background(Yellow)
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Ink,
                        style = labelStyle(),
                    )
                }
                Text(word("freeTitle"), style = displayStyle(35))
                // Signed-out users get the sign-in text and signed-in users the owned text. The
                // {n} placeholder becomes the sum of count over all archives, grouped for the
                // current language. For example, counts 3 and 1200 give 1203, and an empty list
                // gives 0.
                Text(
                    word(if (model.userId == null) "freeSignInBody" else "freeOwned")
                        .replace("{n}", nativeGroupedInteger(model.archives.sumOf { it.count }, LocalLanguage.current)),
                    style = MaterialTheme.typography.bodyLarge,
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Pro users see only the unlimited heading. Every other plan also gets the limit
                // body below.
                val tx = if (model.plan == "pro") word("askUnlimited") else word("freeLimitAskHead")
                Text(tx, style = MaterialTheme.typography.titleLarge)
                if (model.plan != "pro") {
                    Text(word("freeLimitAskBody"), style = MaterialTheme.typography.bodySmall)
                }
                // Quota is only shown to signed-in users.
                model.quota
                    ?.takeIf { model.userId != null }
                    ?.let { quota ->
                        Text(
                            if (quota.limit == null) {
                                // A null limit means no cap and shows the unlimited text.
                                // Otherwise remaining 4 and limit 10 render as "4 / 10 · "
                                // followed by the available word.
                                word("askUnlimited")
                            } else {
                                "${quota.remaining} / ${quota.limit} · ${word("available")}"
                            },
                            color = AppInk.dim,
                            style = labelStyle(),
                        )
                    }
                // Busy is set before launching, so the button is disabled on the next
                // recomposition and a second tap can't start another job. Clearing the error first
                // removes any stale message.
                Button(
                    onClick = {
                        membershipBusy.value = true
                        membershipError.value = null
                        scope.launch { openMembershipPage(context, model, membershipError, membershipBusy) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !membershipBusy.value,
                    shape = RoundedCornerShape(12.dp),
                ) { MembershipButtonLabel(model, membershipBusy) }
                // The error text appears only while membershipError holds a non-null message.
                membershipError.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
