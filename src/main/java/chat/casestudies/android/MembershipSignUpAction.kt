package chat.casestudies.android

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Cancellation is not reported to the user; the busy flag is always cleared.
internal suspend fun openMembershipPage(
    context: Context,
    model: AppModel,
    membershipError: MutableState<String?>,
    membershipBusy: MutableState<Boolean>
) {
    try {
        openWeb(context, model.membershipUrl())
    } catch (err: Exception) {
        // Coroutine cancellation on the JVM is this same type, so it is caught and dropped without
        // setting an error message.
        if (err !is CancellationException) membershipError.value = ui(model.locale, "membershipFailed")
    } finally {
        membershipBusy.value = false
    }
}
