package com.cyvofen.govchat.desktop

import com.cyvofen.govchat.desktop.call.DesktopCallController

/**
 * Builds a no-argument callback that forwards to toggleMute on the given controller.
 */
fun CallWindowToggleMute(receiver: DesktopCallController): () -> Unit = { receiver.toggleMute() }
