package com.cyvofen.govchat.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.call.group.GroupCallState
import com.cyvofen.govchat.desktop.call.group.IsolatedGroupCallController
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S

/**
 * The group call window: participants (with video when there is a frame), mic, camera, leave.
 * Moderation and raised hands are passed in for the later moderation sheets.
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
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(groupName, style = MaterialTheme.typography.headlineSmall)
            when (state) {
                is GroupCallState.Active -> {
                    Text(S.group_call_participants + " · " + state.participants.size, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(state.participants, key = { it.identity }) { p ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                videoFrames[p.identity]?.let { Image(it, contentDescription = p.name, modifier = Modifier.size(160.dp, 120.dp)) }
                                Text(if (p.isLocal) p.name + " (" + S.group_call_you + ")" else p.name)
                                if (p.isSpeaking) Text(S.group_call_speaking, color = MaterialTheme.colorScheme.tertiary)
                            }
                        }
                    }
                }
                is GroupCallState.Failed -> {
                    Text(S.group_call_failed, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                }
                else -> {
                    CircularProgressIndicator(Modifier.padding(24.dp))
                    Column(Modifier.weight(1f)) {}
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { groupCallController.toggleMic() }) { Text(if (micOn) S.call_mic_on else S.call_mic_off) }
                OutlinedButton(onClick = { groupCallController.toggleCamera() }) { Text(S.group_call_camera_toggle) }
                Button(
                    onClick = { groupCallController.leave() },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text(S.call_end) }
            }
        }
    }
}
