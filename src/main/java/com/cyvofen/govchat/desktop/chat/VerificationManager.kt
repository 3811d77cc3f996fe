/*
 * Tracks whether a peer's current identity fingerprint still equals the one saved under
 * "verified_<peerId>", and publishes that for the active conversation as a StateFlow. markVerified
 * saves the current fingerprint, markUnverified deletes it, and refreshActive recomputes the flag,
 * so a changed peer key reads as unverified.
 */
package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fingerprint verification. Compares the peer's fingerprint with what was stored at trust time;
 * if it differs, the conversation is automatically pushed back to Unverified.
 */
class VerificationManager(
    private val engine: DesktopCryptoEngine,
    private val db: DesktopSecureDb,
) {
    private val _activeVerified = MutableStateFlow(false)
    val activeVerified: StateFlow<Boolean> = _activeVerified.asStateFlow()

    fun myFingerprint(): String = engine.myIdentityFingerprint()

    fun contactFingerprint(peerId: String): String? = engine.contactIdentityFingerprint(peerId)

    private fun computeVerified(peerId: String): Boolean {
        val current = engine.contactIdentityFingerprint(peerId) ?: return false
        // A changed fingerprint fails this equality without the stored entry being deleted, and a
        // missing entry (null) never equals a non-null fingerprint.
        return db.kvGet("verified_$peerId") == current
    }

    fun refreshActive(peerId: String?) {
        _activeVerified.value = peerId != null && computeVerified(peerId)
    }

    fun markVerified(peerId: String, isActive: Boolean) {
        val current = engine.contactIdentityFingerprint(peerId)
        // With no fingerprint available nothing is written, so any earlier entry is left as it
        // was.
        if (current != null) db.kvPut("verified_$peerId", current)
        // Recomputed rather than set to true, so a missing fingerprint still yields false.
        if (isActive) _activeVerified.value = computeVerified(peerId)
    }

    fun markUnverified(peerId: String, isActive: Boolean) {
        db.kvRemove("verified_$peerId")
        if (isActive) _activeVerified.value = false
    }
}
