/*
 * Renders one group call from values the caller has already collected: the call state,
 * per-identity video frames, mic and camera flags, and the moderation flags. A ModerationUi
 * bundles those flags with handlers from the isolated group call controller. It is shared by the
 * header menu, the raised-hand button, the muted banner and the moderation dialog host. Local
 * state covers only the menu's open flag, the open moderation dialog and a snackbar for moderation
 * notices. The body switches on state, and the controls stay disabled until Active, except leave.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.call.group.GroupCallState
import com.cyvofen.govchat.desktop.call.group.IsolatedGroupCallController
import com.cyvofen.govchat.desktop.call.group.ParticipantUi
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.ui.AddCallParticipantsButton
import com.cyvofen.govchat.desktop.ui.DialogueModeration
import com.cyvofen.govchat.desktop.ui.DialogueModerationHost
import com.cyvofen.govchat.desktop.ui.Feuille
import com.cyvofen.govchat.desktop.ui.MenuModeration
import com.cyvofen.govchat.desktop.ui.ModerationUi
import com.cyvofen.govchat.desktop.ui.groupSenderName

/**
 * The group call window: joining, failed, or the active call with a tile per
 * participant (name or "you", speaking, muted, raised hand, video frame), mic, camera, raise hand, add
 * participants (ad-hoc calls), leave; the moderator's menu and sheets ([ModerationUi], [Feuille]), the
 * moderation notices and the "muted by the moderator" banner.
 */
@Composable
fun GroupCallScreen(
    controller: ChatController,
    groupName: String,
    groupCallController: IsolatedGroupCallController,
    state: GroupCallState,
    videoFrames: Map<String, ImageBitmap>,
    micOn: Boolean,
    camOn: Boolean,
    estModerateur: Boolean,
    estProprietaire: Boolean,
    initiatorId: String?,
    initiateurRetiree: Boolean,
    coupeParModerateur: Boolean,
    maMainLevee: Boolean,
) {
    val gc = groupCallController
    // Rebuilt on each recomposition from the current parameters, so its flags always match what
    // the caller passed. Its handlers are bound references to gc.
    val moderation = ModerationUi(
        estModerateur = estModerateur,
        // The owner withdraws the moderation of an initiator of lower rank, once.
        peutRetirerInitiateur = estProprietaire && initiatorId != null && !initiateurRetiree && gc.peutModererSur(initiatorId),
        coupeParModerateur = coupeParModerateur,
        maMainLevee = maMainLevee,
        onBasculerMain = gc::basculerMain,
        onCouperTousSauf = gc::couperTousSauf,
        onRendreLaParole = gc::rendreLaParole,
        onRendreLaParoleATous = gc::rendreLaParoleATous,
        onRetirerInitiateur = gc::retirerModerationInitiateur,
        avis = gc.avis,
        peutModererSur = gc::peutModererSur,
    )
    // Collected so the initiator line updates when the user's own display name changes.
    val monNom by controller.myDisplayName.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the notice flow, so a new or null flow cancels the previous collection.
    // showSnackbar suspends until a notice is dismissed or times out, so notices appear one at a
    // time in arrival order.
    LaunchedEffect(moderation.avis) { moderation.avis?.collect { snackbar.showSnackbar(it) } }
    // Outside Active the list is empty, so the grid, the counts and the dialog host all see no
    // participants.
    val participants = (state as? GroupCallState.Active)?.participants.orEmpty()
    var menu by remember { mutableStateOf(false) }
    // Only one moderation dialog is open at a time. The menu sets it and the host clears it on
    // close.
    var dialogue by remember { mutableStateOf<DialogueModeration?>(null) }

    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(groupName, style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        val sousTitre = when (state) {
                            is GroupCallState.Active -> buildString {
                                append(if (state.isVideo) S.group_call_video else S.group_call_audio)
                                append(" · ${participants.size} ${S.group_call_participants}")
                                // For example, if the user started the call and their profile name
                                // is not blank, that name is used. Otherwise, or for anyone else,
                                // the name comes from the directory lookup.
                                initiatorId?.let { id ->
                                    // My own name is not in the directory: the one my profile holds.
                                    val nom = monNom.takeIf { id == controller.session.userId && it.isNotBlank() }
                                    append(" · " + S.group_call_initiated_by(nom ?: groupSenderName(id, controller.directory.value)))
                                }
                            }
                            is GroupCallState.Joining -> S.group_call_status_connecting_short
                            else -> ""
                        }
                        // Failed and any state other than Active or Joining give an empty
                        // subtitle, which hides the line entirely.
                        if (sousTitre.isNotEmpty()) Text(sousTitre, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The end-to-end label is shown only once the call is Active.
                    if (state is GroupCallState.Active) {
                        Icon(Icons.Filled.Lock, contentDescription = null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                        Text(S.group_call_e2ee, Modifier.padding(start = 4.dp, end = 8.dp), style = MaterialTheme.typography.labelMedium)
                    }
                    // The moderation menu requires both an active call and moderator rights. The
                    // menu reports each chosen action as a DialogueModeration stored in dialogue.
                    if (state is GroupCallState.Active && moderation.estModerateur) {
                        Box {
                            TextButton(onClick = { menu = true }) {
                                Icon(Icons.Filled.Shield, contentDescription = null)
                                Text(S.gc_mod_menu, Modifier.padding(start = 6.dp))
                            }
                            MenuModeration(menu, moderation, onDismiss = { menu = false }) { dialogue = it }
                        }
                    }
                }
                // Shown whenever the caller reports the user as muted by a moderator, in any call
                // state.
                if (moderation.coupeParModerateur) BandeauCoupe()
                Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    when (state) {
                        is GroupCallState.Active -> Column(Modifier.fillMaxSize()) {
                            // Adaptive(220.dp) fits as many columns of at least 220 dp as the
                            // width allows. With 8 dp spacing, 700 dp of width gives (700 + 8) /
                            // (220 + 8) = 3 columns.
                            LazyVerticalGrid(
                                columns = GridCells.Adaptive(220.dp),
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Keyed by identity, so tiles keep their state when the list
                                // reorders. Frames are looked up by the same identity, and a
                                // missing entry shows the initial instead.
                                items(participants, key = { it.identity }) { p -> TuileParticipant(p, videoFrames[p.identity]) }
                            }
                            // If only the local tile is present, or no tile at all, nobody else
                            // has joined yet.
                            if (participants.count { !it.isLocal } == 0) {
                                Text(S.group_call_waiting_participants, Modifier.align(Alignment.CenterHorizontally), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        is GroupCallState.Failed -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(S.group_call_failed, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                            // A blank reason falls back to the generic join-failure text.
                            Text(state.reason.ifBlank { S.group_call_join_failed }, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Joining and every other state show the spinner.
                            CircularProgressIndicator(Modifier.padding(24.dp))
                            Text(S.group_call_connecting)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Mic, camera and raise hand are enabled only when Active. Leave is always
                    // enabled, so a joining or failed call can be abandoned.
                    val actif = state is GroupCallState.Active
                    OutlinedButton(onClick = gc::toggleMic, enabled = actif) {
                        Icon(if (micOn) Icons.Filled.Mic else Icons.Filled.MicOff, contentDescription = S.group_call_mic_toggle)
                        Text(if (micOn) S.call_mic_on else S.call_mic_off, Modifier.padding(start = 6.dp))
                    }
                    OutlinedButton(onClick = gc::toggleCamera, enabled = actif) {
                        Icon(if (camOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, contentDescription = S.group_call_camera_toggle)
                        Text(if (camOn) S.call_cam_on else S.call_cam_off, Modifier.padding(start = 6.dp))
                    }
                    // Shown only when onBasculerMain is non-null. A raised hand shows as the
                    // secondary container colour and the lower-hand label.
                    moderation.onBasculerMain?.let { basculer ->
                        OutlinedButton(
                            onClick = basculer,
                            enabled = actif,
                            colors = if (moderation.maMainLevee) ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                            else ButtonDefaults.outlinedButtonColors(),
                        ) {
                            Icon(Icons.Filled.PanTool, contentDescription = null)
                            Text(if (moderation.maMainLevee) S.gc_mod_baisser_main else S.gc_mod_lever_main, Modifier.padding(start = 6.dp))
                        }
                    }
                    // Offered only for the ad-hoc call that the controller reports as current.
                    // Every participant's userId, the local user's included, is passed as the
                    // existing members.
                    if (state is GroupCallState.Active && gc.isCurrentAdhoc(state.groupId)) {
                        AddCallParticipantsButton(controller, participants.map { it.userId }.toSet())
                    }
                    Button(onClick = gc::leave, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                        Icon(Icons.Filled.CallEnd, contentDescription = null)
                        Text(S.call_end, Modifier.padding(start = 6.dp))
                    }
                }
            }
            // Raised 72 dp above the bottom edge, where the control row sits.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp))
        }
    }
    // Composed after the Surface. The host's close callback clears dialogue.
    dialogue?.let { d -> DialogueModerationHost(d, participants, moderation) { dialogue = null } }
}

/**
 * A static banner telling the user a moderator has muted them. It has no actions and shows until
 * the caller's coupeParModerateur turns false.
 */
@Composable
private fun BandeauCoupe() {
    Surface(
        color = MaterialTheme.colorScheme.errorContainer,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.MicOff, contentDescription = null, tint = MaterialTheme.colorScheme.onErrorContainer)
            Column(Modifier.padding(start = 12.dp)) {
                Text(S.gc_mod_coupe_titre, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.titleSmall)
                Text(S.gc_mod_coupe_sous_titre, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** One participant: the video frame (or the initial), a ring while speaking, name / "you", muted, raised hand. */
@Composable
private fun TuileParticipant(p: ParticipantUi, frame: ImageBitmap?) {
    // For example, a remote participant with a blank name and userId abcdef123456 shows abcdef12.
    // The local participant always shows the "you" string.
    val nom = if (p.isLocal) S.group_call_you else p.name.ifBlank { p.userId.take(8) }
    val forme = RoundedCornerShape(12.dp)
    // Tiles are 4:3 and clipped to the rounded shape. The speaking ring is added through then only
    // while isSpeaking, so silent tiles have no border.
    Box(
        Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(forme)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (p.isSpeaking) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, forme) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (frame != null) {
            Image(frame, contentDescription = nom, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // Without a frame, the tile shows the first character of the displayed name,
            // upper-cased.
            Text(nom.take(1).uppercase(), style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The name strip overlays the bottom of the tile on a 45% black scrim, so white text stays
        // readable over video.
        Row(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // weight(1f) lets the name take the remaining width and ellipsize, which keeps the
            // badges visible.
            Text(nom, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (p.isSpeaking) Text(S.group_call_speaking, color = Color.White, style = MaterialTheme.typography.labelSmall)
            // The muted badge has no content description, unlike the raised-hand badge.
            if (p.coupe) Badge(Icons.Filled.MicOff, null)
            if (p.mainLevee) Badge(Icons.Filled.PanTool, S.gc_mod_main_levee)
        }
    }
}

/**
 * A white 16 dp icon sized for the name strip.
 */
@Composable
private fun Badge(icon: ImageVector, description: String?) {
    Icon(icon, contentDescription = description, tint = Color.White, modifier = Modifier.size(16.dp))
}
