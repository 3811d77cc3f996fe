package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S

/**
 * "Add participants" in a call: in a 1:1 call the call becomes an ad-hoc group call and the chosen
 * contacts are invited; in an ad-hoc call they are invited to it ([ChatController.ajouterParticipantsAppel]).
 * [dejaDansLAppel]: the user ids already in the call, not offered.
 */
@Composable
fun AddCallParticipantsButton(controller: ChatController, dejaDansLAppel: Set<String>) {
    var ouvert by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { ouvert = true }) {
        Icon(Icons.Filled.PersonAdd, contentDescription = S.call_cd_add_participant)
        Text(S.call_add_participants, Modifier.padding(start = 6.dp))
    }
    if (ouvert) AddCallParticipantsDialog(controller, dejaDansLAppel) { ouvert = false }
}

@Composable
fun AddCallParticipantsDialog(controller: ChatController, dejaDansLAppel: Set<String>, onDismiss: () -> Unit) {
    val contacts by controller.contacts.collectAsState()
    var recherche by remember { mutableStateOf("") }
    var choisis by remember { mutableStateOf(emptySet<String>()) }
    val proposes = contacts.filter { it.userId !in dejaDansLAppel && !it.isBlocked }
    val trouves = proposes.filter { recherche.isBlank() || nameOf(it).contains(recherche.trim(), ignoreCase = true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(S.call_add_participants) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when (choisis.size) {
                        0 -> S.call_select_contacts
                        1 -> S.call_one_guest
                        else -> S.call_n_guests(choisis.size)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = recherche,
                    onValueChange = { recherche = it },
                    placeholder = { Text(S.call_search_participant) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (trouves.isEmpty()) Text(S.call_search_no_result, Modifier.padding(8.dp))
                ContactChecklist(trouves, choisis) { choisis = it }
            }
        },
        confirmButton = {
            Button(
                enabled = choisis.isNotEmpty(),
                onClick = {
                    controller.ajouterParticipantsAppel(choisis.toList())
                    onDismiss()
                },
            ) { Text(if (choisis.isEmpty()) S.call_add_participants else S.call_add_n_participants(choisis.size)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.btn_cancel) } },
    )
}
