package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.provisioning.PersistResult
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.provisioning.ProvisioningClient
import com.cyvofen.govchat.desktop.provisioning.ProvisioningState
import com.cyvofen.govchat.desktop.provisioning.QrEncoder
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import com.cyvofen.govchat.desktop.provisioning.StoreSecurityMode
import com.cyvofen.govchat.desktop.provisioning.UnlockResult
import kotlin.concurrent.thread

/**
 * Links this desktop to the phone: QR, then the device name and a PIN or password typed twice,
 * then the vault is written and opened and a ready controller goes to onUnlocked.
 */
@Composable
fun LinkDeviceScreen(
    defaultServerBaseUrl: String,
    onUnlocked: (ChatController) -> Unit,
) {
    // Each attempt gets its own client; a late callback from an older one is ignored.
    var attempt by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<ProvisioningState>(ProvisioningState.Idle) }
    var localError by remember { mutableStateOf<String?>(null) }
    var deviceName by remember { mutableStateOf<String?>(null) }
    var mode by remember { mutableStateOf(StoreSecurityMode.PIN) }
    var secret by remember { mutableStateOf("") }
    var secretAgain by remember { mutableStateOf("") }

    val client = remember(attempt) {
        val mine = attempt
        ProvisioningClient(defaultServerBaseUrl) { s -> if (mine == attempt) state = s }
    }
    // start() blocks on HTTP, so it runs off the UI thread; leaving the screen stops the listener.
    DisposableEffect(client) {
        thread(name = "provisioning", isDaemon = true) { client.start() }
        onDispose { client.stop() }
    }

    fun retry() {
        localError = null
        state = ProvisioningState.Idle
        attempt += 1
    }

    // Once the server has linked the device: write the vault, open it, start the controller. Each
    // effect reads the state it was launched for: an earlier one that runs late must not write the
    // vault a second time, at the same time as this one.
    val current = state
    LaunchedEffect(current) {
        val done = current as? ProvisioningState.LinkingComplete ?: return@LaunchedEffect
        val chosenSecret = secret
        val chosenMode = mode
        thread(name = "link-persist") {
            val session = PersistedSession.fromLinkingComplete(done, defaultServerBaseUrl)
            // A new link replaces any vault left from an earlier one (its key is gone with its salt).
            SessionStore.reset()
            val pinLength = if (chosenMode == StoreSecurityMode.PIN) chosenSecret.length else null
            val persisted = SessionStore.persist(session, chosenSecret, chosenMode, pinLength)
            if (persisted is PersistResult.Failure) {
                localError = persisted.message
                return@thread
            }
            when (val r = SessionStore.unlock(chosenSecret)) {
                is UnlockResult.Success -> {
                    val ctrl = runCatching { ChatController.create(defaultServerBaseUrl, r.session, r.db) }
                    ctrl.onSuccess(onUnlocked).onFailure { t ->
                        runCatching { r.db.close() }
                        localError = t.message ?: t.javaClass.simpleName
                    }
                }
                is UnlockResult.Failure -> localError = r.message
            }
        }
    }

    val s = state
    val failure = localError ?: (s as? ProvisioningState.Failed)?.message
    AuthScaffold(
        title = S.link_device_title,
        footer = S.link_device_footer,
        secretLabel = when (s) {
            is ProvisioningState.LinkingTokenReceived -> S.link_device_confirm_subtitle
            is ProvisioningState.AwaitingScan -> S.link_device_instructions
            else -> S.link_device_subtitle
        },
    ) {
        when {
            failure != null -> {
                Text(S.link_device_failed, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
                Text(failure, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                Button(onClick = ::retry) { Text(S.link_device_retry) }
            }
            s is ProvisioningState.AwaitingScan -> {
                val qr = remember(s.qrUrl) { QrEncoder.encode(s.qrUrl) }
                Text(S.link_device_scan_qr, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                Image(qr, contentDescription = S.link_device_qr_cd, modifier = Modifier.size(280.dp))
            }
            s is ProvisioningState.LinkingTokenReceived -> {
                val name = deviceName ?: s.suggestedDeviceName
                val pinOk = mode != StoreSecurityMode.PIN || secret.length in 4..8
                val passwordOk = mode != StoreSecurityMode.PASSWORD || secret.length >= 8
                val mismatch = secretAgain.isNotEmpty() && secretAgain != secret
                OutlinedTextField(
                    value = name,
                    onValueChange = { deviceName = it },
                    label = { Text(S.link_device_name_label) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
                Text(S.link_device_protect_title, style = MaterialTheme.typography.titleMedium)
                Text(S.link_device_protect_desc, style = MaterialTheme.typography.bodySmall)
                for (m in StoreSecurityMode.entries) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = mode == m, onClick = { mode = m; secret = ""; secretAgain = "" })
                        Text(if (m == StoreSecurityMode.PIN) S.link_device_pin_hint else S.link_device_password_hint)
                    }
                }
                val keep: (String) -> String = { v -> if (mode == StoreSecurityMode.PIN) v.filter(Char::isDigit).take(8) else v }
                PasswordField(
                    value = secret,
                    onValueChange = { secret = keep(it) },
                    label = if (mode == StoreSecurityMode.PIN) S.link_device_pin_hint else S.link_device_password_hint,
                    modifier = Modifier.fillMaxWidth(),
                )
                PasswordField(
                    value = secretAgain,
                    onValueChange = { secretAgain = keep(it) },
                    label = if (mode == StoreSecurityMode.PIN) S.pin_setup_step_confirm else S.account_label_confirm_password,
                    modifier = Modifier.fillMaxWidth(),
                    isError = mismatch,
                )
                if (mismatch) {
                    Text(S.link_device_inputs_mismatch, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
                Text(S.link_device_secret_note, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { client.completeLinking(name.trim()) },
                    enabled = name.isNotBlank() && pinOk && passwordOk && secret.isNotBlank() && secretAgain == secret,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(S.link_device_finalize) }
            }
            else -> {
                // Idle, Initializing, Completing and LinkingComplete (while the vault is written).
                CircularProgressIndicator()
                if (s is ProvisioningState.Completing || s is ProvisioningState.LinkingComplete) {
                    Spacer(Modifier.height(12.dp))
                    Text(S.link_device_completing_status)
                }
            }
        }
    }
}
