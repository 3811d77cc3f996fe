/*
 * Shows the content of the popup for an incoming group call: the group's name, an incoming label
 * marked for video when needed, and ignore and join buttons. Both buttons call straight into the
 * group call controller held by ChatController, and the composable keeps no state.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.call.group.GroupCallState
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S

/** The popup of an incoming group call: the group, join or ignore. */
@Composable
fun IncomingGroupCallPopup(groupName: String, incoming: GroupCallState.Incoming, controller: ChatController) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(groupName, style = MaterialTheme.typography.titleMedium)
            // The whole if is the right operand of +. A video call gets a space and the video
            // suffix appended, and an audio call gets nothing.
            Text(S.group_call_incoming + if (incoming.isVideo) " " + S.call_status_video_suffix else "")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ignore is the outlined button placed first. Join is the filled one, and it calls
                // acceptIncoming.
                OutlinedButton(onClick = { controller.groupCallController.dismissIncoming() }) { Text(S.group_call_ignore) }
                Button(onClick = { controller.groupCallController.acceptIncoming() }) { Text(S.group_call_join) }
            }
        }
    }
}
