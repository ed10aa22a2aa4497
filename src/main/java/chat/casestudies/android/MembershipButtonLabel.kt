/*
 * Chooses the membership button's label: the checking text while busy, manage for the pro plan,
 * and upgrade for any other plan.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.MembershipButtonLabel(model: AppModel, membershipBusy: MutableState<Boolean>) {
    // Busy is tested first, so a pro user sees the checking label until the flag clears.
    Text(
        word(
            if (membershipBusy.value) {
                "authChecking"
            } else if (model.plan == "pro") {
                "manageMembership"
            } else {
                "upgrade"
            }
        )
    )
}
