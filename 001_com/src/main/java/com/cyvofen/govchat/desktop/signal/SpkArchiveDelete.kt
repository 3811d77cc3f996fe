package com.cyvofen.govchat.desktop.signal

internal class SpkArchiveDelete(
    private val receiver: SignalKvDao
) : (String) -> Unit {
    /**
     * Forwards the key unchanged to the DAO's delete.
     */
    override fun invoke(key: String) {
        receiver.delete(key)
    }
}
