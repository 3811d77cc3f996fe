/*
 * Handles the result of setting a peer's renegotiation offer, continuing with an answer or
 * reporting the failure.
 */
package com.cyvofen.govchat.desktop.call

import dev.onvoid.webrtc.SetSessionDescriptionObserver

/**
 * Applique une offer de re-négociation reçue, puis génère l'answer
 * correspondante.
 */
internal class ApplyRenegotiationOfferObserver(private val session: DesktopWebRtcSession) :
    SetSessionDescriptionObserver {
    override fun onSuccess() {
        session.onOps {
            // An answer can only be created once the remote offer is applied, so this step comes
            // first.
            session.onRemoteDescriptionApplied()
            session.createAnswer()
        }
    }

    override fun onFailure(error: String) {
        session.onError("setRemoteDescription(renego): $error")
    }
}
