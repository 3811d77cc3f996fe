/*
 * Shows the unlock screen and asks for a PIN or a password, depending on the store's security
 * mode. SessionStore.unlock runs on a worker thread, and a successful unlock builds a
 * ChatController from the unlocked session and database. That controller goes to onUnlocked. On a
 * failure, the screen shows a message and clears the input for another try. Forgetting the stored
 * session goes through a confirmation dialog, which calls SessionStore.reset and then onReset.
 */
package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import com.cyvofen.govchat.desktop.provisioning.StoreSecurityMode
import com.cyvofen.govchat.desktop.provisioning.UnlockResult
import kotlin.concurrent.thread

@Composable
fun UnlockScreen(
    mode: StoreSecurityMode,
    serverBaseUrlFor: (PersistedSession) -> String,
    onUnlocked: (ChatController) -> Unit,
    onReset: () -> Unit,
) {
    val isPin = mode == StoreSecurityMode.PIN
    // The PIN length falls back to 6 when none is stored, and it is 0 in password mode, where
    // nothing reads it. Because it is keyed on mode, it is read again only when the mode changes.
    val pinLength = remember(mode) { if (isPin) (SessionStore.readPinLength() ?: 6) else 0 }

    var secret by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    // With a 6-digit PIN, "12345" cannot be submitted but "123456" can. A password made only of
    // spaces counts as blank and cannot be submitted.
    val canSubmit = if (isPin) secret.length == pinLength else secret.isNotBlank()

    fun attemptUnlock() {
        // Guards both the Enter action and the button, so a second submit while an attempt runs is
        // ignored. The check is read again from secret: a reference to this function kept from an
        // earlier composition would still see that composition's canSubmit.
        if (!(if (isPin) secret.length == pinLength else secret.isNotBlank()) || loading) return
        loading = true
        error = null
        // The worker thread gets a copy of the secret as it was at submit time, so later edits or
        // clearing do not change the attempt.
        val attempt = secret
        // Unlocking and opening the store run off the UI thread.
        thread(name = "unlock-session") {
            // Both branches write screen state from the worker thread, and onUnlocked is also
            // called on that thread.
            when (val r = SessionStore.unlock(attempt)) {
                is UnlockResult.Success -> {
                    // Any exception from serverBaseUrlFor or ChatController.create becomes null
                    // here, and the screen then treats it as a corrupted vault.
                    val ctrl = runCatching {
                        ChatController.create(serverBaseUrlFor(r.session), r.session, r.db)
                    }.getOrNull()
                    // On success, loading stays true, so the inputs stay disabled until the caller
                    // moves away from this screen.
                    if (ctrl != null) {
                        onUnlocked(ctrl)
                    } else {
                        // No controller took the database, so it is closed here, and any error
                        // while closing is ignored.
                        runCatching { r.db.close() }
                        error = S.unlock_vault_corrupted
                        secret = ""
                        loading = false
                    }
                }
                is UnlockResult.Failure -> {
                    // Clearing the secret empties the PIN cells or the password field for the next
                    // attempt.
                    error = r.message
                    secret = ""
                    loading = false
                }
            }
        }
    }

    AuthScaffold(
        title = S.unlock_locked_title,
        footer = S.unlock_storage_footer,
        secretLabel = if (isPin) S.unlock_pin_prompt else S.unlock_password_prompt,
    ) {
        if (isPin) {
            PinCells(
                value = secret,
                onValueChange = { next -> secret = next; error = null },
                length = pinLength,
                isError = error != null,
                enabled = !loading,
                onComplete = ::attemptUnlock,
            )
        } else {
            PasswordField(
                value = secret,
                onValueChange = { next -> secret = next; error = null },
                label = S.account_label_password,
                modifier = Modifier.fillMaxWidth(),
                isError = error != null,
                enabled = !loading,
                onAction = ::attemptUnlock,
            )
        }

        error?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = msg,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(24.dp))
        // The button's enabled state uses the canSubmit value from this composition, while
        // attemptUnlock checks the secret again.
        Button(
            onClick = ::attemptUnlock,
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit && !loading,
        ) { Text(S.action_unlock) }
        if (loading) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator()
        }
        Spacer(Modifier.height(8.dp))
        // Resetting is blocked while an unlock attempt runs.
        TextButton(onClick = { confirmReset = true }, enabled = !loading) {
            Text(S.unlock_forget_action, color = MaterialTheme.colorScheme.error)
        }
    }

    if (confirmReset) {
        // Confirming resets the store before closing the dialog and calling onReset. Dismissing or
        // cancelling only hides the dialog.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text(S.unlock_forget_title) },
            text = { Text(S.unlock_forget_body) },
            confirmButton = {
                TextButton(onClick = {
                    SessionStore.reset()
                    confirmReset = false
                    onReset()
                }) { Text(S.action_reset, color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text(S.action_cancel) } },
        )
    }
}
