/*
 * Function adapter writing a byte value under a key via SignalKvDao.
 */
package com.cyvofen.govchat.desktop.signal

internal class SpkArchiveSaveBytes(
    private val dao: SignalKvDao
) : (String, ByteArray) -> Unit {
    override fun invoke(key: String, value: ByteArray) {
        dao.saveBytes(key, value)
    }
}
