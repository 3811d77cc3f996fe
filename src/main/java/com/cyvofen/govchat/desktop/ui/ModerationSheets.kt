/*
 * Builds the moderator's menu for a group call and the dialogs it opens. MenuModeration closes
 * itself and passes a DialogueModeration to onOpen, and DialogueModerationHost renders that value.
 * The host keeps only the remote participants that ModerationUi allows, then shows either a
 * selection sheet or a yes/no confirmation. The sheet holds its ticked user ids in local state,
 * and its confirm button calls the matching ModerationUi action before onDismiss.
 */
package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.call.group.ParticipantUi
import com.cyvofen.govchat.desktop.i18n.S

/** A moderation dialog opened from the moderation menu; the two [Feuille] sheets and two confirmations. */
internal sealed interface DialogueModeration {
    /**
     * Carries which of the two selection sheets to open; the other two dialogs take no parameter,
     * so they are singletons.
     */
    data class Sheet(val feuille: Feuille) : DialogueModeration
    data object ParoleATous : DialogueModeration
    data object RetirerInitiateur : DialogueModeration
}

/** The moderator's menu: mute all but…, give the floor, give everyone the floor, withdraw the initiator's moderation. */
@Composable
internal fun MenuModeration(expanded: Boolean, moderation: ModerationUi, onDismiss: () -> Unit, onOpen: (DialogueModeration) -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        val choix = buildList {
            add(S.gc_mod_couper_tous_sauf to DialogueModeration.Sheet(Feuille.COUPER))
            add(S.gc_mod_rendre_parole to DialogueModeration.Sheet(Feuille.PAROLE))
            add(S.gc_mod_rendre_parole_tous to DialogueModeration.ParoleATous)
            // The withdraw entry is added only when peutRetirerInitiateur holds, so the menu has
            // three or four entries.
            if (moderation.peutRetirerInitiateur) add(S.gc_mod_retirer_initiateur to DialogueModeration.RetirerInitiateur)
        }
        // onDismiss runs before onOpen, so the menu is closed by the time the chosen dialog is
        // shown.
        choix.forEach { (texte, d) -> DropdownMenuItem(text = { Text(texte) }, onClick = { onDismiss(); onOpen(d) }) }
    }
}

/** Shows [dialogue] over the call; the participants offered are only those [ModerationUi.peutModererSur] allows. */
@Composable
internal fun DialogueModerationHost(dialogue: DialogueModeration, participants: List<ParticipantUi>, moderation: ModerationUi, onDismiss: () -> Unit) {
    // The local participant is always excluded. For example, five participants, one of them local
    // and one refused by peutModererSur, leave three to offer.
    val moderables = participants.filter { !it.isLocal && moderation.peutModererSur(it.userId) }
    when (dialogue) {
        is DialogueModeration.Sheet -> FeuilleModeration(dialogue.feuille, moderables, moderation, onDismiss)
        DialogueModeration.ParoleATous -> {
            // Only muted participants among the moderable ones are counted, and n is used only in
            // the confirmation text; onRendreLaParoleATous takes no list.
            val n = moderables.count { it.coupe }
            Confirmation(S.gc_mod_parole_tous_confirm_titre, S.gc_mod_parole_tous_confirm_texte(n), S.gc_mod_parole_tous_confirmer, onDismiss) {
                moderation.onRendreLaParoleATous()
            }
        }
        DialogueModeration.RetirerInitiateur ->
            Confirmation(S.gc_mod_retirer_confirm_titre, S.gc_mod_retirer_confirm_texte, S.gc_mod_retirer_confirmer, onDismiss) {
                moderation.onRetirerInitiateur()
            }
    }
}

/**
 * The two sheets. [Feuille.COUPER]: who keeps the floor, all others muted ([ModerationUi.onCouperTousSauf]).
 * [Feuille.PAROLE]: the raised hands, given the floor ([ModerationUi.onRendreLaParole]).
 */
@Composable
private fun FeuilleModeration(feuille: Feuille, moderables: List<ParticipantUi>, moderation: ModerationUi, onDismiss: () -> Unit) {
    // PAROLE offers only raised hands, and COUPER offers every moderable participant. The initial
    // selection below is remembered per feuille only, so it is not recomputed when this list
    // changes while the sheet is open.
    val proposes = if (feuille == Feuille.PAROLE) moderables.filter { it.mainLevee } else moderables
    // PAROLE: every raised hand is ticked at first; COUPER: nobody is spared at first.
    var choisis by remember(feuille) { mutableStateOf(if (feuille == Feuille.PAROLE) proposes.map { it.userId }.toSet() else emptySet()) }
    val (titre, sousTitre) = when (feuille) {
        Feuille.COUPER -> S.gc_mod_sheet_couper_titre to S.gc_mod_sheet_couper_sous_titre
        Feuille.PAROLE -> S.gc_mod_sheet_parole_titre to S.gc_mod_sheet_parole_sous_titre
    }
    val cta = when (feuille) {
        // In COUPER an empty selection means everyone is muted, so it gets its own label; with two
        // ticked, the label comes from gc_mod_sheet_couper_cta_sauf(2).
        Feuille.COUPER -> if (choisis.isEmpty()) S.gc_mod_sheet_couper_cta_tous else S.gc_mod_sheet_couper_cta_sauf(choisis.size)
        Feuille.PAROLE -> S.gc_mod_sheet_parole_cta(choisis.size)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(titre) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(sousTitre, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Only PAROLE explains an empty list. An empty COUPER sheet shows no rows, but its
                // button stays enabled.
                if (feuille == Feuille.PAROLE && proposes.isEmpty()) Text(S.gc_mod_sheet_parole_vide)
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Keying rows by identity keeps each row tied to its participant when the list
                    // changes order.
                    items(proposes, key = { it.identity }) { p ->
                        val coche = p.userId in choisis
                        // A click anywhere on the row toggles membership, using the coche value
                        // read when the row was composed.
                        Row(
                            Modifier.fillMaxWidth().clickable { choisis = if (coche) choisis - p.userId else choisis + p.userId }.padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null onCheckedChange makes the box display only, so a click
                            // toggles the selection once, through the row.
                            Checkbox(checked = coche, onCheckedChange = null)
                            // A blank name falls back to the first eight characters of userId.
                            Text(p.name.ifBlank { p.userId.take(8) }, Modifier.weight(1f).padding(start = 8.dp))
                            if (p.mainLevee) Text(S.gc_mod_main_levee, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = feuille == Feuille.COUPER || choisis.isNotEmpty(),
                onClick = {
                    when (feuille) {
                        // For COUPER, choisis holds the participants who are spared. An empty list
                        // therefore mutes every other participant.
                        Feuille.COUPER -> moderation.onCouperTousSauf(choisis.toList())
                        Feuille.PAROLE -> moderation.onRendreLaParole(choisis.toList())
                    }
                    onDismiss()
                },
            ) { Text(cta) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.btn_cancel) } },
    )
}

/**
 * A two-button dialog that calls onConfirm and then onDismiss on confirm. Cancelling or clicking
 * outside calls only onDismiss.
 */
@Composable
private fun Confirmation(titre: String, texte: String, confirmer: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(titre) },
        text = { Text(texte) },
        confirmButton = { Button(onClick = { onConfirm(); onDismiss() }) { Text(confirmer) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.btn_cancel) } },
    )
}
