/*
 * Shows the content of the call-waiting popup for one CallWaiting: a label, the caller's title,
 * the kind of call and two buttons. Both buttons delegate straight to ChatController, and the
 * composable holds no state of its own.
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
import com.cyvofen.govchat.desktop.call.CallWaiting
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S

/**
 * The popup of a second call arriving during a call (`controller.waitingCall` non-null): who, audio
 * or video; answering ends the current call and takes this one, declining leaves the current call.
 */
@Composable
fun CallWaitingPopup(waiting: CallWaiting, controller: ChatController) {
    // Fills whatever window hosts it; that window's size is set by the caller.
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(S.call_waiting, style = MaterialTheme.typography.labelMedium)
            Text(waiting.title, style = MaterialTheme.typography.titleMedium)
            // isVideo only picks the label, and both buttons act the same for audio and video.
            Text(if (waiting.isVideo) S.call_video_incoming else S.call_audio_incoming)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Decline is the outlined, lower-emphasis button placed first. Neither button
                // changes anything local.
                OutlinedButton(onClick = { controller.rejectWaitingCall() }) { Text(S.call_decline) }
                Button(onClick = { controller.answerWaitingCall() }) { Text(S.call_accept) }
            }
        }
    }
}
