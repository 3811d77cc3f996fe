/*
 * Forwards a freshly created renegotiation offer to be set locally, reporting a missing offer or a
 * creation failure instead.
 */
package com.cyvofen.govchat.desktop.call

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription

/**
 * Offer de re-négociation lancée après la prise en compte du média local.
 */
internal class RenegotiateWithLocalMediaObserver(private val session: DesktopWebRtcSession) :
    CreateSessionDescriptionObserver {
    override fun onSuccess(description: RTCSessionDescription?) {
        // A null description ends the step here with an error, so applyLocalDescription never
        // receives null.
        if (description == null) {
            session.onError("offer adoption null")
            return
        }
        session.applyLocalDescription(description, "OFFER")
    }

    override fun onFailure(error: String) {
        session.onError("createOffer(adoption): $error")
    }
}
