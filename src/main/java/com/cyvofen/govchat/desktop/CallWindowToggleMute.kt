/*
 * Wraps DesktopCallController.toggleMute in a no-argument lambda that calls it on each invocation.
 */
package com.cyvofen.govchat.desktop

import com.cyvofen.govchat.desktop.call.DesktopCallController

fun CallWindowToggleMute(controller: DesktopCallController): () -> Unit = { controller.toggleMute() }
