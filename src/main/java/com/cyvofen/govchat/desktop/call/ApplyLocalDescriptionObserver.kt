package com.cyvofen.govchat.desktop.call

import dev.onvoid.webrtc.SetSessionDescriptionObserver

/**
 * Applique la description locale (offer ou answer) ; un échec est remonté
 * via `onError`.
 */
internal class ApplyLocalDescriptionObserver(
    private val session: DesktopWebRtcSession,
    private val type: String,
) : SetSessionDescriptionObserver {
    /**
     * Success starts the poller that sends the description; a failure is reported, tagged with the
     * type given at construction.
     */
    override fun onSuccess() {
        session.onOps { session.startLocalSdpPoller() }
    }

    override fun onFailure(error: String) {
        // The type passed in, such as "OFFER", is put in the message to tell offer failures from
        // answer failures.
        session.onError("setLocalDescription($type): $error")
    }
}
