/*
 * Renders the settings screen as a fixed-width list of sections beside a scrolling page for the
 * chosen section. Each page reads ChatController state flows through collectAsState and writes
 * back through controller setters, so a control shows a new value only after the controller
 * publishes it. The security page lists devices, sets auto-lock and hands off to onLocked or
 * onLinking to lock, forget the device or delete the account. The privacy page covers receipts,
 * typing, global and per-conversation message timers and close-to-tray, and the storage page shows
 * sizes and clears data. Header, SwitchRow, Choice and ConfirmDialog are shared layout helpers.
 */
package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.data.remote.model.DeviceInfo
import com.cyvofen.govchat.desktop.AppVersion
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.ProfileApi
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import kotlinx.coroutines.launch

/**
 * The settings screen: the [SettingsSection] list beside the page of the chosen section.
 * [onLocked] locks now; [onLinking] leaves for the linking screen (after forgetting this device or
 * deleting the account).
 */
@Composable
fun SettingsTab(
    controller: ChatController,
    onLocked: () -> Unit,
    onLinking: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held only in this composition, so the screen reopens on PROFIL once SettingsTab leaves
    // composition.
    var section by remember { mutableStateOf(SettingsSection.PROFIL) }
    Row(modifier.fillMaxSize()) {
        Column(Modifier.width(240.dp).fillMaxHeight().padding(12.dp)) {
            Text(S.settings_title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(8.dp))
            // One item per enum entry in declaration order. The when below is exhaustive over the
            // enum, so a new entry will not compile until it gets a page.
            SettingsSection.entries.forEach { s ->
                NavigationDrawerItem(
                    label = { Text(s.label) },
                    icon = { Icon(s.icon, null) },
                    selected = section == s,
                    onClick = { section = s },
                )
            }
        }
        VerticalDivider()
        // Only this right-hand pane scrolls; the section list stays fixed.
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(section.label, style = MaterialTheme.typography.headlineSmall)
            when (section) {
                SettingsSection.PROFIL -> ProfilePage(controller)
                SettingsSection.SECURITE -> SecurityPage(controller, onLocked, onLinking)
                SettingsSection.CONFIDENTIALITE -> PrivacyPage(controller)
                SettingsSection.STOCKAGE -> StoragePage(controller)
                SettingsSection.A_PROPOS -> Text(S.settings_version(AppVersion.VERSION))
            }
        }
    }
}

@Composable
private fun ProfilePage(controller: ChatController) {
    // The name on the server-backed flow; the edit field below is seeded from it.
    val current by controller.myDisplayName.collectAsState()
    // The field is re-seeded whenever current changes. After a successful save the new name flows
    // in, the field resets to it, and Save disables because both are equal.
    var name by remember(current) { mutableStateOf(current) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    Text(S.settings_profile_subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(S.settings_name_label + " : " + current)
    OutlinedTextField(
        value = name,
        onValueChange = { name = it; error = null },
        label = { Text(S.settings_edit_new_name_label) },
        singleLine = true,
        isError = error != null,
        supportingText = { Text(error ?: S.settings_edit_min_chars) },
    )
    // Enabled only when no save is pending, the trimmed text has at least two characters and it
    // differs from current. For example, " A " trims to "A" and stays disabled. The untrimmed
    // field text is what gets sent.
    Button(
        onClick = {
            saving = true
            controller.updateDisplayName(name) { r ->
                saving = false
                // The callback clears saving first so the button can re-enable. An Ok result
                // clears any message, and each failure maps to its own text.
                error = when (r) {
                    is ProfileApi.UpdateResult.Ok -> null
                    ProfileApi.UpdateResult.Invalid -> S.settings_edit_invalid
                    ProfileApi.UpdateResult.Taken -> S.settings_edit_taken
                    ProfileApi.UpdateResult.ServerError -> S.settings_edit_server_error
                    ProfileApi.UpdateResult.NetworkError -> S.settings_edit_network_error
                }
            }
        },
        enabled = !saving && name.trim().length >= 2 && name.trim() != current,
    ) { Text(S.contact_rename_local_save) }
}

/**
 * A getter, so the list and its labels are rebuilt from S on every read. Values are minutes, and 0
 * is paired with the never label.
 */
private val autoLockChoices: List<Pair<Int, String>>
    get() = listOf(
        0 to S.security_autolock_never,
        1 to S.security_autolock_1min,
        5 to S.security_autolock_5min,
        15 to S.security_autolock_15min,
        60 to S.security_autolock_1h,
    )

@Composable
private fun SecurityPage(controller: ChatController, onLocked: () -> Unit, onLinking: () -> Unit) {
    val settings by controller.settings.collectAsState()
    // Stays null until loadDevices calls back. While it is null, neither the list nor the
    // no-devices text shows; an empty list shows that text.
    var devices by remember { mutableStateOf<List<DeviceInfo>?>(null) }
    var confirmForget by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on controller, so devices load once for each controller instance.
    LaunchedEffect(controller) { controller.loadDevices { devices = it } }

    Text(S.settings_security_subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Header(S.settings_security_active_sessions)
    val list = devices
    if (list != null && list.isEmpty()) Text(S.settings_security_no_devices)
    list?.forEach { d ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A device with a blank name is labelled with text built from its deviceId.
                Text(d.deviceName.ifBlank { S.settings_security_device_fallback(d.deviceId) })
                // Only the first ten characters of createdAt are shown.
                Text(
                    S.settings_security_device_subtitle(d.platform, d.createdAt.take(10)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // This device is recognised by comparing with the deviceId in the controller's
            // session.
            if (d.deviceId == controller.session.deviceId) {
                Text(S.linked_devices_badge_current, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
    Text(S.settings_security_sessions_note, style = MaterialTheme.typography.bodySmall)

    Header(S.settings_security_locking)
    Text(S.security_autolock)
    Text(S.security_autolock_desc, style = MaterialTheme.typography.bodySmall)
    // Uses Choice's default fallback, so a stored value that is not on the list shows as its bare
    // number.
    Choice(autoLockChoices, settings.autoLockMinutes) { controller.setAutoLockMinutes(it) }
    OutlinedButton(onClick = onLocked) { Text(S.lock_btn) }

    Header(S.settings_security_critical_zone)
    OutlinedButton(onClick = { confirmForget = true }) { Text(S.unlock_reset_device) }
    // Disabled while a deletion request is in flight, so a second request cannot start.
    Button(
        onClick = { confirmDelete = true },
        enabled = !deleting,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) { Text(S.settings_delete_account) }
    Text(S.settings_delete_account_subtitle, style = MaterialTheme.typography.bodySmall)
    // Stays visible until the next confirmed deletion attempt clears it.
    if (deleteError) Text(S.settings_delete_account_error, color = MaterialTheme.colorScheme.error)

    if (confirmForget) {
        // The dialog flag is cleared before handing off, so the dialog does not reappear.
        ConfirmDialog(S.unlock_reset_device, S.reset_confirm_message, S.reset_security_btn, onDismiss = { confirmForget = false }) {
            confirmForget = false
            // onLinking closes the controller (and its database) before the vault files go.
            onLinking()
            SessionStore.reset()
        }
    }
    if (confirmDelete) {
        ConfirmDialog(
            S.settings_delete_account_dialog_title, S.settings_delete_account_dialog_text,
            S.settings_delete_account_dialog_confirm, onDismiss = { confirmDelete = false },
        ) {
            confirmDelete = false
            deleting = true
            deleteError = false
            // On success the controller has already closed itself and wiped the vault.
            controller.deleteAccount { ok ->
                deleting = false
                // On success, onLinking is launched in this screen's coroutine scope. On failure
                // the user stays on the page with the error shown, and deleting has already been
                // reset.
                if (ok) scope.launch { onLinking() } else deleteError = true
            }
        }
    }
}

/**
 * Values are milliseconds, so 5 * 60_000L is 300000 ms, five minutes; 0 is the disabled entry.
 */
private val ttlChoices: List<Pair<Long, String>>
    get() = listOf(
        0L to S.settings_ttl_disabled,
        5 * 60_000L to S.settings_ttl_5min,
        10 * 60_000L to S.settings_ttl_10min,
        15 * 60_000L to S.settings_ttl_15min,
        30 * 60_000L to S.settings_ttl_30min,
        60 * 60_000L to S.settings_ttl_1h,
        120 * 60_000L to S.settings_ttl_2h,
    )

/** Label of a timer; one set elsewhere to a value off the list shows in minutes. */
private fun ttlLabel(ms: Long): String = ttlChoices.firstOrNull { it.first == ms }?.second ?: "${ms / 60_000} min"

@Composable
private fun PrivacyPage(controller: ChatController) {
    val settings by controller.settings.collectAsState()
    val conversations by controller.conversations.collectAsState()
    // A null preference, meaning never set, counts as off.
    var closeToTray by remember { mutableStateOf(UiPrefs.closeToTray() == true) }

    Text(S.settings_privacy_subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The switch shows the controller's value. Toggling only calls the setter, so the switch moves
    // once the settings flow emits.
    SwitchRow(S.settings_privacy_read_receipts_label, S.settings_privacy_read_receipts_desc, settings.readReceipts) {
        controller.setReadReceipts(it)
    }
    SwitchRow(S.settings_privacy_typing_indicator_label, S.settings_privacy_typing_indicator_desc, settings.typingIndicator) {
        controller.setTypingIndicator(it)
    }

    Header(S.settings_privacy_global_autodestruct)
    Text(S.settings_ttl_description, style = MaterialTheme.typography.bodySmall)
    // ttlLabel covers off-list values with whole minutes by integer division. For example, 2700000
    // ms shows as "45 min" and 90000 ms as "1 min".
    Choice(ttlChoices, settings.globalTtlMs, ::ttlLabel) { controller.setGlobalTtl(it) }
    if (conversations.isNotEmpty()) {
        Text(S.contact_ttl_desc, style = MaterialTheme.typography.bodySmall)
        // A conversation without its own timer (0) follows the global one.
        val convChoices = listOf(0L to S.contact_ttl_global) + ttlChoices.drop(1)
        // The per-conversation list relabels 0 as following the global timer and drops the
        // disabled entry, so each row offers global, then five minutes up to two hours.
        // key(peerId) keeps each row's remembered timer with its own conversation when the list
        // changes order.
        conversations.forEach { conv -> key(conv.peerId) {
            // Read when the row enters composition, and read again only after a pick in this row.
            var own by remember { mutableStateOf(controller.getConvTtl(conv.peerId)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(controller.groupTitle(conv.peerId), Modifier.weight(1f))
                Choice(convChoices, own, ::ttlLabel) {
                    controller.setConvTtl(conv.peerId, it)
                    // Re-read from the controller after setting, so the row shows the stored value
                    // rather than the value just picked.
                    own = controller.getConvTtl(conv.peerId)
                }
            }
            // Recomputed only when this row's own value or the global timer changes.
            val effective = remember(own, settings.globalTtlMs) { controller.effectiveTtl(conv.peerId) }
            Text(
                S.contact_ttl_current(ttlLabel(effective)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } }
    }

    Header(S.settings_privacy_close_behavior)
    // UiPrefs is not observed here, so the local flag is updated by hand after the preference is
    // written.
    SwitchRow(S.settings_privacy_close_to_tray_label, S.settings_privacy_close_to_tray_desc, closeToTray) {
        UiPrefs.setCloseToTray(it)
        closeToTray = it
    }
}

@Composable
private fun StoragePage(controller: ChatController) {
    // Bumped after each clearing so the sizes are read again.
    var refresh by remember { mutableIntStateOf(0) }
    var confirmWipe by remember { mutableStateOf(false) }
    // The sizes are read during composition and cached until refresh changes.
    val dbBytes = remember(refresh) { controller.dbSizeBytes() }
    val filesBytes = remember(refresh) { controller.downloadedFilesSizeBytes() }

    Text(S.settings_storage_subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The total is the sum in bytes, converted once. For example, 1048576 + 524288 bytes shows as
    // 1.5 MB.
    Text(S.settings_storage_total + " : " + megabytes(dbBytes + filesBytes))
    Text(S.settings_storage_legend_database(megabytes(dbBytes)))
    Text(S.settings_storage_legend_files(megabytes(filesBytes)))

    Header(S.settings_storage_maintenance_header)
    // Clearing downloads needs no confirmation; bumping refresh then shows the new sizes.
    OutlinedButton(onClick = { controller.clearDownloadedFiles(); refresh++ }) { Text(S.settings_storage_clear_downloads) }
    OutlinedButton(onClick = { confirmWipe = true }) { Text(S.settings_storage_wipe_messages) }
    Text(S.settings_storage_note, style = MaterialTheme.typography.bodySmall)

    if (confirmWipe) {
        ConfirmDialog(
            S.settings_wipe_messages_question, S.settings_wipe_messages_subtitle,
            S.storage_clear_btn, onDismiss = { confirmWipe = false },
        ) {
            confirmWipe = false
            // Clearing messages takes effect only after confirmation, and the sizes are then read
            // again.
            controller.clearMessages()
            refresh++
        }
    }
}

/**
 * Divides by 1048576 and keeps one decimal, so 1572864 bytes gives 1.5. String.format uses the
 * default locale, so the decimal mark can be a comma.
 */
private fun megabytes(bytes: Long): String = String.format("%.1f MB", bytes / (1024.0 * 1024.0))

@Composable
private fun Header(text: String) {
    // The spacer adds to the page column's 12 dp spacing, setting each group off from the one
    // before.
    Spacer(Modifier.height(8.dp))
    HorizontalDivider()
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun SwitchRow(label: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label)
            Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The switch has no state of its own, so it only moves when the caller updates checked.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A button showing the chosen option's label, opening the list of [options]. */
@Composable
private fun <T> Choice(options: List<Pair<T, String>>, selected: T, fallback: (T) -> String = { it.toString() }, onPick: (T) -> Unit) {
    // Only the dropdown's visibility is held here; the selected value always comes from the
    // caller.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) {
            // The label is found by equality on the value. A value that is not listed shows
            // through fallback.
            Text(options.firstOrNull { it.first == selected }?.second ?: fallback(selected))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking closes the menu before onPick runs.
            options.forEach { (value, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onPick(value) })
            }
        }
    }
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The confirm button does not dismiss the dialog itself, so each caller's onConfirm clears its
    // own flag. The confirm label is drawn in the error colour.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.btn_cancel) } },
    )
}
