/*
 * Continues the callee's setup when setting the caller's offer finishes, or reports the failure
 * tagged as the initial offer.
 */
package com.cyvofen.govchat.desktop.call

import dev.onvoid.webrtc.SetSessionDescriptionObserver

/**
 * Accepte l'offer reçue en mode appelé puis génère l'answer.
 */
internal class StartIncomingObserver(private val session: DesktopWebRtcSession) :
    SetSessionDescriptionObserver {
    override fun onSuccess() {
        session.onOps {
            // Called before createAnswer, which in WebRTC needs the remote offer already applied.
            session.onRemoteDescriptionApplied()
            session.createAnswer()
        }
    }

    override fun onFailure(error: String) {
        session.onError("setRemoteDescription(offer): $error")
    }
}
