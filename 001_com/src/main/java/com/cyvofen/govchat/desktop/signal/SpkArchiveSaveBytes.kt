package com.cyvofen.govchat.desktop.signal

internal class SpkArchiveSaveBytes(
    private val receiver: SignalKvDao
) : (String, ByteArray) -> Unit {
    /**
     * Forwards the key and bytes unchanged to saveBytes.
     */
    override fun invoke(key: String, value: ByteArray) {
        receiver.saveBytes(key, value)
    }
}
