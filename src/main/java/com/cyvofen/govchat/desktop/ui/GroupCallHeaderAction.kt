package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.call.group.GroupCallState
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.groupe.NiveauAppelGroupe
import com.cyvofen.govchat.desktop.groupe.peutDemarrerUnAppel
import com.cyvofen.govchat.desktop.i18n.S

/**
 * The group conversation header's call action: back to this group's call window, join the group's
 * ongoing call ([ChatController.sallesEnAppel]), or start an audio / video call where the group's call
 * level lets my role ([peutDemarrerUnAppel]).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GroupCallHeaderAction(controller: ChatController, groupId: String) {
    val gc = controller.groupCallController
    val state by gc.state.collectAsState()
    val salles by controller.sallesEnAppel.collectAsState()
    val groups by controller.groups.collectAsState()
    val appel1a1 by controller.callController.state.collectAsState()
    val g = groups.firstOrNull { it.groupId == groupId } ?: return
    val libre = state is GroupCallState.Idle && appel1a1 is DesktopCallController.CallState.Idle
    val dansCetAppel = when (val s = state) {
        is GroupCallState.Joining -> s.groupId == groupId
        is GroupCallState.Active -> s.groupId == groupId
        else -> false
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        when {
            dansCetAppel -> TextButton(onClick = gc::requestFocus) { Text(S.group_call_return) }
            groupId in salles -> {
                Text(S.chat_group_call_active, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                Button(onClick = { gc.join(groupId) }, enabled = libre) { Text(S.group_call_join) }
            }
            else -> {
                val permis = peutDemarrerUnAppel(NiveauAppelGroupe.depuis(g.callPolicy), g.myRole)
                TooltipArea(tooltip = {
                    Surface(shape = MaterialTheme.shapes.small, tonalElevation = 4.dp) {
                        Text(if (permis) S.group_call_start_cd else S.group_call_policy_denied, Modifier.padding(8.dp))
                    }
                }) {
                    Row {
                        IconButton(onClick = { gc.start(groupId, video = false) }, enabled = permis && libre) {
                            Icon(Icons.Filled.Call, contentDescription = S.group_call_audio)
                        }
                        IconButton(onClick = { gc.start(groupId, video = true) }, enabled = permis && libre) {
                            Icon(Icons.Filled.Videocam, contentDescription = S.group_call_video)
                        }
                    }
                }
            }
        }
    }
}
