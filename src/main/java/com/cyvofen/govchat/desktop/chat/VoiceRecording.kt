package com.cyvofen.govchat.desktop.chat

import java.io.File

/** A recorded voice note with its duration and waveform. */
data class VoiceRecording(
    val file: File,
    val durationMs: Long,
    val waveform: List<Int>,
)
