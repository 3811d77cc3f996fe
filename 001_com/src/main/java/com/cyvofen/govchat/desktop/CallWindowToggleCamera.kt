package com.cyvofen.govchat.desktop

import com.cyvofen.govchat.desktop.call.DesktopCallController

/**
 * Builds a no-argument callback that forwards to toggleCamera on the given controller.
 */
fun CallWindowToggleCamera(receiver: DesktopCallController): () -> Unit = { receiver.toggleCamera() }
