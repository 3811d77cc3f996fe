/*
 * Wraps DesktopCallController.hangup in a no-argument lambda that calls it each time it is
 * invoked.
 */
package com.cyvofen.govchat.desktop

import com.cyvofen.govchat.desktop.call.DesktopCallController

fun CallWindowHangup(controller: DesktopCallController): () -> Unit = { controller.hangup() }
