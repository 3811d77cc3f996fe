package com.cyvofen.govchat.desktop.call

import dev.onvoid.webrtc.SetSessionDescriptionObserver

/**
 * Accepte le `remoteDescription` (la réponse de l'autre peer) sur l'initiateur
 * de l'appel.
 */
internal class AcceptRemoteAnswerObserver(private val session: DesktopWebRtcSession) :
    SetSessionDescriptionObserver {
    override fun onSuccess() {
        // Success work runs inside onOps rather than directly on the callback thread, so the
        // session handles it in its own order.
        session.onOps { session.onRemoteDescriptionApplied() }
    }

    override fun onFailure(error: String) {
        // The error text names the step and the SDP type, so a failure here reads apart from the
        // offer and renegotiation cases.
        session.onError("setRemoteDescription(answer): $error")
    }
}
