package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb

/**
 * Persists the unsent composer text per chat in the secure store.
 *
 * Keys are namespaced `draft_<peerId>`; “no draft” is represented by an absent
 * entry rather than an empty string.
 */
class DraftStore(private val db: DesktopSecureDb) {

    /** The saved draft for [peerId], or an empty string when there is none. */
    fun get(peerId: String): String = db.kvGet("draft_$peerId") ?: ""

    /** Saves [text] as the draft for [peerId]; a blank [text] clears it instead. */
    fun save(peerId: String, text: String) {
        // Clearing on blank keeps "no draft" as an absent key, so a whitespace-only composer never
        // leaves a stored entry and get() returns "" for it.
        if (text.isBlank()) db.kvRemove("draft_$peerId") else db.kvPut("draft_$peerId", text)
    }
}
