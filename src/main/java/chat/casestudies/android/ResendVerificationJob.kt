package chat.casestudies.android

import androidx.compose.runtime.MutableState

// Resends the verification mail; flags an error on failure and always clears the busy state.
suspend fun resendVerificationJob(
    model: AppModel,
    resendError: MutableState<Boolean>,
    resending: MutableState<Boolean>,
) {
    try {
        // A false result or any thrown exception flags the error, and finally always clears
        // resending.
        val success = model.resendVerification()
        resendError.value = !success
    } catch (e: Exception) {
        resendError.value = true
    } finally {
        resending.value = false
    }
}
