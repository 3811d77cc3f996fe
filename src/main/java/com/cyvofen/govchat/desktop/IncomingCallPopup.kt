/*
 * Shows the content of the popup for an incoming 1:1 call: the peer's name, whether it is audio or
 * video, and decline and accept buttons. The composable keeps no state. Both actions are handler
 * objects built from the call controller.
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
import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S

/** The small always-on-top popup of an incoming 1:1 call: who, audio or video, answer or decline. */
@Composable
fun IncomingCallPopup(incoming: DesktopCallController.CallState.Incoming, controller: ChatController) {
    // Fills the window that hosts it; that window's size and placement are set by the caller.
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(incoming.peerName, style = MaterialTheme.typography.titleMedium)
            Text(if (incoming.isVideo) S.call_video_incoming else S.call_audio_incoming)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Unlike the call-waiting popup, which calls ChatController directly, reject and
                // accept here are handler objects built from ChatController's 1:1 call controller.
                OutlinedButton(onClick = IncomingCallReject(controller.callController)) { Text(S.call_decline) }
                Button(onClick = IncomingCallAccept(controller.callController)) { Text(S.call_accept) }
            }
        }
    }
}
