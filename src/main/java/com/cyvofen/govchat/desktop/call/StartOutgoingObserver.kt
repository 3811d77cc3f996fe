/*
 * Handles the caller's initial offer creation, passing the result on to be set locally or
 * reporting the failure.
 */
package com.cyvofen.govchat.desktop.call

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription

/**
 * Mode appelant : l'offer initiale créée est posée comme description locale.
 */
internal class StartOutgoingObserver(private val session: DesktopWebRtcSession) :
    CreateSessionDescriptionObserver {
    override fun onSuccess(description: RTCSessionDescription?) {
        // Null gets its own message, distinct from a creation failure, and nothing is applied.
        if (description == null) {
            session.onError("offer SDP null")
            return
        }
        session.applyLocalDescription(description, "OFFER")
    }

    override fun onFailure(error: String) {
        session.onError("createOffer: $error")
    }
}
