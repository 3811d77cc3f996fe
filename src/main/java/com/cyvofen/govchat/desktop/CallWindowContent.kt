/*
 * Fills the call window with a full-size Material 3 Surface and forwards every parameter unchanged
 * to CallWindowBody. The State holders are passed on as objects, and this function never reads
 * their values itself.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.call.VideoTrackRenderer
import com.cyvofen.govchat.desktop.chat.ChatController

@Composable
fun CallWindowContent(
    controller: ChatController,
    isVideo: Boolean,
    callState: State<DesktopCallController.CallState>,
    localFrame: State<VideoTrackRenderer.Frame?>,
    remoteFrame: State<VideoTrackRenderer.Frame?>,
    remoteCameraOn: State<Boolean>,
) {
    // fillMaxSize makes the Surface cover the whole window content area behind the call body.
    Surface(modifier = Modifier.fillMaxSize()) {
        CallWindowBody(
            controller = controller,
            isVideo = isVideo,
            callState = callState,
            localFrame = localFrame,
            remoteFrame = remoteFrame,
            remoteCameraOn = remoteCameraOn,
        )
    }
}
