/*
 * Reads the sender's serialized ratchet public key from a Signal or PreKey ciphertext; other
 * message types or any parsing failure give null.
 */
package com.cyvofen.govchat.desktop.signal

import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage

internal fun cleDeRatchetDe(message: CiphertextMessage): ByteArray? = runCatching {
    when (message.type) {
        CiphertextMessage.WHISPER_TYPE ->
            SignalMessage(message.serialize()).senderRatchetKey.serialize()
        // A PreKey message carries the key inside its wrapped SignalMessage.
        CiphertextMessage.PREKEY_TYPE ->
            PreKeySignalMessage(message.serialize()).whisperMessage.senderRatchetKey.serialize()
        else -> null
    }
}.getOrNull()
