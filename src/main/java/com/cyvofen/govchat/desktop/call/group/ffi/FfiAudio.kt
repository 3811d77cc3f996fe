package com.cyvofen.govchat.desktop.call.group.ffi

import livekit.proto.Ffi
import livekit.proto.Track
import javax.sound.sampled.AudioFormat

private const val SAMPLE_RATE = 48000
private const val CHANNELS = 1
private const val FRAME_MS = 10
/**
 * 48000 / 1000 * 10 = 480 samples; dividing first keeps the value exact because 48000 is a
 * multiple of 1000.
 */
private const val SAMPLES_PER_FRAME = SAMPLE_RATE / 1000 * FRAME_MS // 480 échantillons
/**
 * 480 samples * 1 channel * 2 bytes = 960 bytes per 10 ms frame.
 */
private const val BYTES_PER_FRAME = SAMPLES_PER_FRAME * CHANNELS * 2 // 16 bits PCM

/** Format PCM 48 kHz mono 16 bits signé du pipeline. */
internal fun pcmFormat(): AudioFormat =
    AudioFormat(SAMPLE_RATE.toFloat(), 16, CHANNELS, true, false)

/** Mute/démute une piste locale côté FFI ; sans effet si la piste n'existe pas encore. */
internal fun muteLocalTrack(trackHandle: Long, muted: Boolean) {
    // A zero handle means no track has been created yet, so the request is skipped instead of
    // sent.
    if (trackHandle == 0L) return
    // Mute failures are swallowed, so a caller cannot tell whether the mute took effect.
    runCatching {
        FfiClient.request(
            Ffi.FfiRequest.newBuilder().setLocalTrackMute(
                Track.LocalTrackMuteRequest.newBuilder().setTrackHandle(trackHandle).setMute(muted),
            ).build(),
        )
    }
}
