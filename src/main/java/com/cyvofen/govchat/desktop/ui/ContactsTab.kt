package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.chat.DirectoryStore
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.ui.theme.OmniiaPalette

/**
 * The CONTACTS tab: contact list with search and "add a contact" (invite links), and the selected
 * contact's card: start a conversation, safety numbers, local alias, block / unblock, remove.
 * [onOpenConversation] is called after the conversation was opened, so the caller can switch to
 * the CHAT tab.
 */
@Composable
fun ContactsTab(
    controller: ChatController,
    state: ChatUiState = rememberChatUiState(controller),
    onOpenConversation: (peerId: String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    var selected by remember { mutableStateOf<String?>(null) }
    Row(modifier.fillMaxSize()) {
        ContactList(controller, state, selected, onSelect = { selected = it }, Modifier.width(300.dp).fillMaxHeight())
        VerticalDivider()
        val id = selected
        // The directory holds the freshest flags (blocked, alias) of any known user.
        val entry = id?.let { state.directory[it] ?: state.contacts.firstOrNull { c -> c.userId == it } }
        if (entry == null) {
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                Text(S.contact_info_title, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            ContactCard(
                controller, state, entry,
                onOpenConversation = { controller.openConversation(entry.userId); onOpenConversation(entry.userId) },
                onRemoved = { selected = null },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
    }
}

internal fun nameOf(entry: DirectoryStore.Entry): String =
    entry.displayName?.takeIf { it.isNotBlank() } ?: entry.userId.take(8)

@Composable
fun ContactList(
    controller: ChatController,
    state: ChatUiState,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var search by remember { mutableStateOf("") }
    var showInvite by remember { mutableStateOf(false) }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                placeholder = { Text(S.contacts_search_placeholder) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { showInvite = true }) { Icon(Icons.Filled.PersonAdd, S.contacts_add) }
        }
        val shown = state.contacts.filter { search.isBlank() || nameOf(it).contains(search.trim(), ignoreCase = true) }
        if (shown.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
                Text(if (state.contacts.isEmpty()) S.contacts_empty else S.new_conv_no_results, style = MaterialTheme.typography.titleSmall)
                if (state.contacts.isEmpty()) Text(S.sidebar_empty_contacts_subtitle, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = shown.size,
                    key = ItemKeyAt({ (it as DirectoryStore.Entry).userId }, shown),
                    contentType = ItemContentTypeAt(NullContentType, shown),
                ) { i ->
                    val c = shown[i]
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(if (c.userId == selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface)
                            .clickable { onSelect(c.userId) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier.size(8.dp).background(
                                if (c.online) OmniiaPalette.StatusOnline else MaterialTheme.colorScheme.outline,
                                CircleShape,
                            ),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(nameOf(c), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (c.userId == state.activePeer && state.verified) {
                            Icon(Icons.Filled.VerifiedUser, S.contacts_status_verified, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.tertiary)
                        }
                        if (c.isBlocked) {
                            Text(S.contact_status_blocked, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }
    if (showInvite) InviteDialog(controller, onDismiss = { showInvite = false })
}

@Composable
private fun ContactCard(
    controller: ChatController,
    state: ChatUiState,
    entry: DirectoryStore.Entry,
    onOpenConversation: () -> Unit,
    onRemoved: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val name = nameOf(entry)
    var showSafety by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var confirmBlock by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(S.contact_info_title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, style = MaterialTheme.typography.headlineSmall)
            if (entry.userId == state.activePeer && state.verified) {
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Filled.VerifiedUser, S.contact_identity_verified, tint = MaterialTheme.colorScheme.tertiary)
            }
        }
        SelectionContainer { Text(entry.userId, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace) }
        Text(
            if (entry.online) S.thread_status_online else S.contact_offline,
            style = MaterialTheme.typography.bodySmall,
        )
        if (entry.isBlocked) Text(S.contact_status_blocked, color = MaterialTheme.colorScheme.error)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(8.dp))
        Button(onClick = onOpenConversation) { Text(S.home_new_chat) }
        HorizontalDivider()
        OutlinedButton(onClick = { showSafety = true }) { Text(S.contact_security_fingerprint) }
        OutlinedButton(onClick = { showRename = true }) { Text(S.contact_rename_local) }
        OutlinedButton(onClick = { confirmBlock = true }) {
            Text(if (entry.isBlocked) S.contact_unblock else S.contact_block)
        }
        OutlinedButton(onClick = { confirmRemove = true }) { Text(S.contact_remove_btn) }
    }

    if (showSafety) {
        // The verified flag is known for the open conversation only.
        val verified = if (entry.userId == state.activePeer) state.verified else null
        SafetyNumberDialog(controller, entry.userId, name, verified, onDismiss = { showSafety = false })
    }
    if (showRename) {
        var alias by remember(entry.userId) { mutableStateOf(controller.aliasLocalDe(entry.userId).orEmpty()) }
        AlertDialog(
            onDismissRequest = { showRename = false },
            title = { Text(S.contact_rename_local) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(S.contact_rename_local_explain, style = MaterialTheme.typography.bodySmall)
                    controller.nomReseauDe(entry.userId)?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
                    OutlinedTextField(
                        value = alias,
                        onValueChange = { alias = it },
                        placeholder = { Text(S.contact_rename_local_hint) },
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { controller.poserAliasLocal(entry.userId, alias); showRename = false }) {
                    Text(S.contact_rename_local_save)
                }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { controller.poserAliasLocal(entry.userId, null); showRename = false }) {
                        Text(S.contact_rename_local_clear)
                    }
                    TextButton(onClick = { showRename = false }) { Text(S.btn_cancel) }
                }
            },
        )
    }
    if (confirmBlock) {
        val blocked = entry.isBlocked
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            title = { Text(if (blocked) S.contact_unblock_question else S.contact_block_question) },
            text = { Text(if (blocked) S.contact_unblock_text(name) else S.contact_block_text(name)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmBlock = false
                    error = null
                    val onResult: (Boolean) -> Unit = { ok -> if (!ok) error = S.error_unknown }
                    if (blocked) controller.unblockContact(entry.userId, onResult) else controller.blockContact(entry.userId, onResult)
                }) { Text(if (blocked) S.contact_unblock_btn else S.contact_block_btn) }
            },
            dismissButton = { TextButton(onClick = { confirmBlock = false }) { Text(S.btn_cancel) } },
        )
    }
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(S.contact_remove_question) },
            text = { Text(S.contact_remove_subtitle) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    controller.removeContact(entry.userId)
                    onRemoved()
                }) { Text(S.btn_delete) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text(S.btn_cancel) } },
        )
    }
}

/**
 * Safety numbers: my fingerprint and the contact's, to compare over a trusted channel, then mark
 * verified or remove the verification. [verified] null means unknown (not the open conversation):
 * both actions are then offered.
 */
@Composable
internal fun SafetyNumberDialog(
    controller: ChatController,
    peerId: String,
    peerName: String,
    verified: Boolean?,
    onDismiss: () -> Unit,
) {
    val mine = remember { runCatching { controller.myFingerprint() }.getOrNull() }
    val theirs = remember(peerId) { runCatching { controller.contactFingerprint(peerId) }.getOrNull() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(S.verify_title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(S.verify_comparison_instructions, style = MaterialTheme.typography.bodySmall)
                Text(S.verify_your_fingerprint, style = MaterialTheme.typography.labelMedium)
                SelectionContainer { Text(mine ?: S.verify_no_fingerprint, fontFamily = FontFamily.Monospace) }
                Text(S.verify_contact_fingerprint(peerName), style = MaterialTheme.typography.labelMedium)
                SelectionContainer {
                    Text(theirs ?: S.verify_fingerprint_unavailable_until_exchange, fontFamily = FontFamily.Monospace)
                }
                when (verified) {
                    true -> Text(S.verify_verified, color = MaterialTheme.colorScheme.tertiary)
                    false -> Text(S.verify_not_yet)
                    null -> Unit
                }
            }
        },
        confirmButton = {
            if (theirs != null) {
                Row {
                    if (verified != false) {
                        TextButton(onClick = { controller.markUnverified(peerId); onDismiss() }) { Text(S.verify_remove) }
                    }
                    if (verified != true) {
                        TextButton(onClick = { controller.markVerified(peerId); onDismiss() }) { Text(S.verify_mark_done) }
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.btn_close) } },
    )
}

/**
 * "Add a contact": create an invite code to share (1 to 100 uses), or enter a contact's code.
 * A resolved code adds its creator blocked, until unblocked from the contact card.
 */
@Composable
private fun InviteDialog(controller: ChatController, onDismiss: () -> Unit) {
    var uses by remember { mutableStateOf("1") }
    var token by remember { mutableStateOf<String?>(null) }
    var tokenUses by remember { mutableStateOf<Int?>(null) }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(S.contacts_add) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(S.add_contact_my_code, style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = uses,
                        onValueChange = { v -> uses = v.filter { it.isDigit() }.take(3) },
                        label = { Text(S.invite_uses_label) },
                        supportingText = { Text(S.invite_uses_range) },
                        singleLine = true,
                        modifier = Modifier.width(220.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Button(enabled = !busy, onClick = {
                        busy = true
                        message = null
                        val n = (uses.toIntOrNull() ?: 1).coerceIn(1, 100)
                        controller.createInviteLink(n) { t, max ->
                            busy = false
                            token = t
                            tokenUses = max
                            if (t == null) message = S.error_server
                        }
                    }) { Text(S.invite_uses_apply) }
                }
                token?.let { t ->
                    Text(S.add_contact_code_to_share, style = MaterialTheme.typography.labelMedium)
                    SelectionContainer { Text(t, fontFamily = FontFamily.Monospace) }
                    val n = tokenUses ?: 1
                    Text(if (n <= 1) S.invite_uses_info_unique else S.invite_uses_info_n(n), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = {
                        runCatching {
                            java.awt.Toolkit.getDefaultToolkit().systemClipboard
                                .setContents(java.awt.datatransfer.StringSelection(t), null)
                        }.onSuccess { message = S.invite_code_copied }
                    }) { Text(S.btn_copy) }
                }
                HorizontalDivider()
                Text(S.add_contact_enter_code, style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    placeholder = { Text(S.add_contact_code_hint) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(enabled = !busy, onClick = {
                    val c = code.trim()
                    if (c.isEmpty()) {
                        message = S.add_contact_code_empty_error
                        return@Button
                    }
                    busy = true
                    message = null
                    controller.resolveInvite(c) { ok, name ->
                        busy = false
                        message = if (ok) S.invite_added_success(name.orEmpty()) else S.error_invalid_format
                        if (ok) code = ""
                    }
                }) { Text(S.add_contact_btn) }
                message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(S.btn_close) } },
    )
}
