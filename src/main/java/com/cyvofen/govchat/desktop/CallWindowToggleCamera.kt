/*
 * Wraps DesktopCallController.toggleCamera in a no-argument lambda that calls it on each
 * invocation.
 */
package com.cyvofen.govchat.desktop

import com.cyvofen.govchat.desktop.call.DesktopCallController

fun CallWindowToggleCamera(controller: DesktopCallController): () -> Unit = { controller.toggleCamera() }
