/*
 * Draws a one-to-one call from states the caller observes. callState gives the peer and status
 * line, the two frame states feed the video area, and remoteCameraOn chooses between the remote
 * picture and a camera-off notice. Reading each State's value here means any change recomposes the
 * body. The button handlers are objects built from the call controller, and the running duration
 * comes from a private ticker composable that exists only while the call is Active.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.call.VideoTrackRenderer
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.ui.AddCallParticipantsButton
import kotlinx.coroutines.delay

/** The 1:1 call: peer, status or duration, the videos, and mute / camera / hang up. */
@Composable
fun CallWindowBody(
    controller: ChatController,
    isVideo: Boolean,
    callState: State<DesktopCallController.CallState>,
    localFrame: State<VideoTrackRenderer.Frame?>,
    remoteFrame: State<VideoTrackRenderer.Frame?>,
    remoteCameraOn: State<Boolean>,
) {
    // The 1:1 call controller, from which the mute, camera and hang-up handlers are built.
    val call = controller.callController
    val st = callState.value
    // For a video call, the suffix is a space followed by the video suffix string, appended to the
    // outgoing or incoming status. Audio calls get an empty suffix.
    val suffix = if (isVideo) " " + S.call_status_video_suffix else ""
    // The when is exhaustive over CallState, so a new state forces a case here, and Idle shows an
    // empty name with the ended status. elapsed() is called only in the Active branch, so its
    // ticker starts and stops with that state.
    val (peerName, status) = when (st) {
        is DesktopCallController.CallState.Outgoing -> st.peerName to S.call_status_outgoing(suffix)
        is DesktopCallController.CallState.Incoming -> st.peerName to S.call_status_incoming(suffix)
        is DesktopCallController.CallState.Active -> st.peerName to S.call_status_connected + " · " + elapsed(st.startedAtMs)
        DesktopCallController.CallState.Idle -> "" to S.call_status_ended
    }
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(peerName, style = MaterialTheme.typography.headlineSmall)
        Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // weight(1f) gives the video area all the height left after the texts and buttons.
        Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            val remote = remoteFrame.value
            // The remote picture needs a video call, the peer's camera reported on and a received
            // frame. Otherwise a video call shows the camera-off text and an audio call leaves the
            // box empty.
            if (isVideo && remoteCameraOn.value && remote != null) {
                Image(remote.bitmap, contentDescription = S.call_remote_video, modifier = Modifier.fillMaxSize().rotate(remote.rotationDegrees.toFloat()))
            } else if (isVideo) {
                Text(S.call_camera_off)
            }
            val local = localFrame.value
            // The local preview is a 160×120 dp inset at the bottom-end corner. It is drawn after
            // the remote image, so it sits on top of it.
            if (isVideo && local != null) {
                Image(
                    local.bitmap,
                    contentDescription = S.call_local_video,
                    modifier = Modifier.align(Alignment.BottomEnd).size(160.dp, 120.dp).rotate(local.rotationDegrees.toFloat()),
                )
            }
        }
        // Offered only once connected. The peer's id is passed as the set of current members, as
        // the group screen passes its participant ids.
        if (st is DesktopCallController.CallState.Active) AddCallParticipantsButton(controller, setOf(st.peerId))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // muted stays false unless the call is Active. The mute button is also disabled
            // outside Active, so its label only reflects a real call.
            val muted = (st as? DesktopCallController.CallState.Active)?.muted == true
            OutlinedButton(onClick = CallWindowToggleMute(call), enabled = st is DesktopCallController.CallState.Active) {
                Text(if (muted) S.call_mic_off else S.call_mic_on)
            }
            if (isVideo) {
                // The camera toggle is shown for video calls in every call state and is never
                // disabled.
                OutlinedButton(onClick = CallWindowToggleCamera(call)) { Text(S.group_call_camera_toggle) }
            }
            // Hang-up is always enabled, so an outgoing or incoming call can be ended before it
            // connects.
            Button(
                onClick = CallWindowHangup(call),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text(S.call_end) }
        }
    }
}

/** mm:ss since startedAtMs, ticking every second. */
@Composable
private fun elapsed(startedAtMs: Long): String {
    // Seeded with the current time, so the first render already shows a duration.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on startedAtMs, so a new start time restarts the loop. The loop is cancelled when this
    // composable leaves the composition.
    LaunchedEffect(startedAtMs) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // coerceAtLeast(0) keeps a start time ahead of the local clock from showing a negative value.
    // For example, 125 000 ms elapsed gives s = 125, which is shown as 2:05.
    val s = ((now - startedAtMs) / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
