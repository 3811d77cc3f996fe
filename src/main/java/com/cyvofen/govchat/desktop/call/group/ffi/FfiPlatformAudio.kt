package com.cyvofen.govchat.desktop.call.group.ffi

import livekit.proto.AudioFrame
import livekit.proto.Ffi
import livekit.proto.Room
import livekit.proto.Track

/**
 * Pont audio desktop : utilise le device audio natif du SDK Rust **via le FFI**
 * (ADM plateforme) pour capturer et publier le micro.
 */
internal class FfiPlatformAudio {
    /**
     * 0 means no device; start refuses to run while it is 0.
     */
    @Volatile private var platformHandle: Long = 0
    /**
     * 0 means no track; muting with 0 is passed straight to muteLocalTrack.
     */
    @Volatile private var trackHandle: Long = 0
    /** The device's audio source behind the track; 0 when none. */
    @Volatile private var sourceHandle: Long = 0

    /** Crée le device audio plateforme ; false en cas d'échec. */
    fun init(): Boolean {
        // Exceptions from the request and a missing field both end as false.
        val response = runCatching {
            FfiClient.request(
                Ffi.FfiRequest.newBuilder()
                    .setNewPlatformAudio(AudioFrame.NewPlatformAudioRequest.newBuilder())
                    .build()
            ).newPlatformAudio
        }.getOrNull() ?: return false
        if (!response.hasPlatformAudio()) {
            println(
                "[GroupCall] ADM indisponible: " +
                    if (response.hasError()) response.error else "reponse vide"
            )
            return false
        }
        // Only a successful response sets the handle, so a failed init leaves start disabled.
        platformHandle = response.platformAudio.handle.id
        return true
    }

    /** Crée la source du device et publie la piste micro sur [localParticipantHandle]. */
    fun start(localParticipantHandle: Long): Boolean {
        // Read once so a concurrent stop cannot change the handle between the check and its use.
        val ph = platformHandle
        if (ph == 0L) return false
        return try {
            // Stored so that republier and stop release it with the track.
            val sourceHandle = FfiClient.request(
                Ffi.FfiRequest.newBuilder()
                    .setNewAudioSource(
                        AudioFrame.NewAudioSourceRequest.newBuilder()
                            .setType(AudioFrame.AudioSourceType.AUDIO_SOURCE_PLATFORM)
                            .setPlatformAudioHandle(ph)
                            .setOptions(
                                AudioFrame.AudioSourceOptions.newBuilder()
                                    .setEchoCancellation(true)
                                    .setNoiseSuppression(true)
                                    .setAutoGainControl(true)
                            )
                    )
                    .build()
            ).newAudioSource.source.handle.id
            this.sourceHandle = sourceHandle

            // Written before publishing, so setMuted and republier see the track even if
            // publication then fails.
            trackHandle = FfiClient.request(
                Ffi.FfiRequest.newBuilder()
                    .setCreateAudioTrack(
                        Track.CreateAudioTrackRequest.newBuilder()
                            .setName("microphone")
                            .setSourceHandle(sourceHandle)
                    )
                    .build()
            ).createAudioTrack.track.handle.id

            FfiClient.request(
                Ffi.FfiRequest.newBuilder()
                    .setPublishTrack(
                        Room.PublishTrackRequest.newBuilder()
                            .setLocalParticipantHandle(localParticipantHandle)
                            .setTrackHandle(trackHandle)
                            .setOptions(
                                Room.TrackPublishOptions.newBuilder()
                                    .setSource(Track.TrackSource.SOURCE_MICROPHONE)
                            )
                    )
                    .build()
            )
            println("[GroupCall] mic publie via ADM source=$sourceHandle track=$trackHandle")
            true
        } catch (e: Exception) {
            println("[GroupCall] echec publication mic ADM: ${e.message}")
            false
        }
    }

    /**
     * Acts on whatever track is current; after stop or before start the handle is 0.
     */
    fun setMuted(muted: Boolean) {
        muteLocalTrack(trackHandle, muted)
    }

    /**
     * Libère l'ancienne piste puis republie le micro avec le MÊME device audio
     * (`platformHandle` conservé).
     */
    fun republier(localParticipantHandle: Long): Boolean {
        val ancienne = trackHandle
        val ancienneSource = sourceHandle
        // Cleared before the drop so a concurrent setMuted does not target the released track.
        trackHandle = 0
        sourceHandle = 0
        if (ancienne != 0L) {
            FfiClient.dropHandle(ancienne)
        }
        if (ancienneSource != 0L) FfiClient.dropHandle(ancienneSource)
        return start(localParticipantHandle)
    }

    /** Libère la piste, sa source et le device audio. */
    fun stop() {
        for (h in listOf(trackHandle, sourceHandle)) if (h != 0L) FfiClient.dropHandle(h)
        trackHandle = 0
        sourceHandle = 0
        val h = platformHandle
        platformHandle = 0
        if (h != 0L) FfiClient.dropHandle(h)
    }
}
