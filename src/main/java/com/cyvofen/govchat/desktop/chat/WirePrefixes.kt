/*
 * Strips up to three optional header lines from decrypted text, checked in the fixed order TL,
 * FWD, RPL, and returns the flags and reply metadata with the remaining body in Parsed;
 * cleanContent keeps only that body.
 */
package com.cyvofen.govchat.desktop.chat

import java.util.Base64

/** Parsing of the GovChat wire prefixes embedded in plaintext (TL / FWD / RPL). */
object WirePrefixes {
    data class Parsed(
        val content: String,
        val transferLocked: Boolean,
        val forwarded: Boolean,
        val replyToId: String?,
        val replyToSenderUuid: String?,
        val replyToContent: String?,
    )

    fun parse(plaintext: String): Parsed {
        var content = plaintext
        var transferLocked = false
        var forwarded = false
        var replyToId: String? = null
        var replyToSenderUuid: String? = null
        var replyToContent: String? = null

        /**
         * Order matters: "FWD:x\nTL\nhi" leaves content "TL\nhi" with transferLocked false,
         * because TL is only recognised first.
         */
        if (content.startsWith("TL\n")) {
            transferLocked = true
            content = content.substring(3)
        }
        if (content.startsWith("FWD:")) {
            val nl = content.indexOf('\n')
            // The forward header line itself is discarded; without any newline the text is kept
            // unchanged.
            if (nl > 0) { forwarded = true; content = content.substring(nl + 1) }
        }
        if (content.startsWith("RPL:")) {
            val nl = content.indexOf('\n')
            if (nl > 0) {
                val meta = content.substring(4, nl)
                // The limit keeps later colons in the third field, e.g. "RPL:id1:u2:aGk=\nbody"
                // gives id "id1", sender "u2", quoted "hi", content "body".
                val parts = meta.split(":", limit = 3)
                if (parts.size >= 3) {
                    replyToId = parts[0].ifBlank { null }
                    replyToSenderUuid = parts[1].ifBlank { null }
                    replyToContent = try {
                        String(Base64.getDecoder().decode(parts[2]), Charsets.UTF_8)
                    } catch (e: Throwable) { parts[2] }
                }
                // The header line is dropped even when it has fewer than three fields, leaving all
                // reply fields null.
                content = content.substring(nl + 1)
            }
        }
        return Parsed(content, transferLocked, forwarded, replyToId, replyToSenderUuid, replyToContent)
    }

    fun cleanContent(plaintext: String): String = parse(plaintext).content
}
