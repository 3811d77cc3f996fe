package com.cyvofen.govchat.desktop.signal

// ── Adaptateurs des références de fonction vers SignalKvDao ──

internal class KyberArchiveLoadBytes(
    private val dao: SignalKvDao
) : (String) -> ByteArray? {
    /**
     * Forwards to loadBytes; null means nothing stored under that key.
     */
    override fun invoke(key: String): ByteArray? = dao.loadBytes(key)
}
