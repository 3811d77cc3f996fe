/*
 * Holds one video frame as rebuilt by readFrame from the binary frame stream.
 */
package com.cyvofen.govchat.desktop.call.group.ipc

data class FrameMsg(
    val identity: String,
    val width: Int,
    val height: Int,
    val rotation: Int,
    val format: Int,       // FMT_*
    val rgba: ByteArray
)
