package com.cyvofen.govchat.desktop.call

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription

/**
 * Offer de re-négociation créée après l'activation de la vidéo locale en
 * cours d'appel ; elle est ensuite posée comme description locale.
 */
internal class EnableLocalVideoOfferObserver(private val session: DesktopWebRtcSession) :
    CreateSessionDescriptionObserver {
    /**
     * A null description is reported as an error and stops here, so applyLocalDescription never
     * receives null.
     */
    override fun onSuccess(description: RTCSessionDescription?) {
        if (description == null) {
            session.onError("offer renego null")
            return
        }
        session.applyLocalDescription(description, "OFFER")
    }

    /**
     * The "renego" tag keeps this failure distinct from the initial offer and from the adoption
     * offer.
     */
    override fun onFailure(error: String) {
        session.onError("createOffer(renego): $error")
    }
}
