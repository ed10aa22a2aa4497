package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// The account tab: sign-in while signed out, account and profile while signed in, settings always.
@Composable
fun AccountScreen(model: AppModel, onGoogle: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val emailLogin = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val reveal = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val loginError = remember { mutableStateOf<String?>(null) }
    val membershipBusy = remember { mutableStateOf(false) }
    val membershipError = remember { mutableStateOf<String?>(null) }
    val resending = remember { mutableStateOf(false) }
    val resendError = remember { mutableStateOf(false) }
    val profileAction = remember { mutableStateOf<String?>(null) }
    val showSignOut = remember { mutableStateOf(false) }
    val showLanguages = remember { mutableStateOf(false) }
    val showAppearance = remember { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item { AccountStatus(model) }
        if (model.userId == null) {
            item { if (model.googlePending) GoogleCancelItem(model) else GoogleSignInItem(model, onGoogle) }
            item { EmailLoginToggleItem(emailLogin) }
            if (emailLogin.value) {
                item { UsernameItem(username) }
                item { AccountPasswordField(focus, keyboard, password, reveal)(this) }
                item { AccountLoginButtons(focus, scope, model, username, context, busy, password, loginError)(this) }
                loginError.value?.let { item { ErrorTextItem(it)(this) } }
            }
            model.authError?.let { item { ErrorTextItem(word(it))(this) } }
            item { AccountSignUpButton(context, model) }
        }
        // Shown to guests too: its body and membership page have a signed-out form.
        item { AccountItemContent(model, scope, context, membershipBusy, membershipError)(this) }
        if (model.userId != null) {
            item { AccountEmailItem(model, scope, resending, resendError)(this) }
            item { ProfileSettingsItem(model, profileAction)(this) }
            item { SyncItem(model)(this) }
            AccountScreenSignOutItem(showSignOut, profileAction)
        }
        AccountScreenSettingsItem(model, showLanguages, showAppearance)
        AccountScreenReleaseItem(model, context)
        AccountScreenLegalItem(context)
    }
    profileAction.value?.let { action -> ProfileDialog(action, model, scope) { profileAction.value = null } }
    if (showSignOut.value) {
        AlertDialog(
            onDismissRequest = { showSignOut.value = false },
            confirmButton = {
                TextButton({ showSignOut.value = false; model.logout() }) {
                    Text(word("authSignOut"), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton({ showSignOut.value = false }) { Text(word("cancel")) } },
            title = { Text(word("authSignOut")) },
        )
    }
    if (showLanguages.value) {
        AlertDialog(
            onDismissRequest = { showLanguages.value = false },
            confirmButton = {},
            title = { Text(word("language")) },
            text = {
                val items = supportedLocales.indices.toList()
                LazyColumn { items(items.size) { i -> AccountLanguageItem(i, items, focus, model, showLanguages) } }
            },
        )
    }
    if (showAppearance.value) {
        AlertDialog(
            onDismissRequest = { showAppearance.value = false },
            confirmButton = {},
            title = { Text(word("appearance")) },
            text = {
                Column {
                    listOf("system", "light", "dark").forEach { option ->
                        TextButton({ model.changeAppearance(option); showAppearance.value = false }, Modifier.fillMaxWidth()) {
                            AppearanceOption(option, model)
                        }
                    }
                }
            },
        )
    }
}

// One profile action: rename, email, password (with the old one) or delete (with consent).
@Composable
private fun ProfileDialog(action: String, model: AppModel, scope: CoroutineScope, onDismiss: () -> Unit) {
    val busy = remember { mutableStateOf(false) }
    val value = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    val old = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val heading = when (action) { "rename" -> "authName"; "email" -> "authEmail"; "password" -> "authPassword"; else -> "deleteAccount" }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ProfileDialogButton(action, scope, model, onDismiss, busy, value, consent, old, error, if (action == "delete") "deleteAccount" else "done")()
        },
        dismissButton = { TextButton(onDismiss) { Text(word("cancel")) } },
        title = { Text(word(heading)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (action == "password") {
                    NativeAccountField(old.value, { old.value = it }, word("oldPassword"), visualTransformation = PasswordVisualTransformation())
                }
                NativeAccountField(
                    value.value,
                    { value.value = it },
                    if (action == "password") word("newPassword") else if (action == "delete") word("authPassword") else word(heading),
                    visualTransformation = if (action == "password" || action == "delete") PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = if (action == "email") KeyboardType.Email else KeyboardType.Text),
                )
                if (action == "delete") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(consent.value, { consent.value = it })
                        Text(word("deleteConsent"), style = MaterialTheme.typography.bodySmall)
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
