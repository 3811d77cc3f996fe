/*
 * Function adapter removing the entry stored under a key via SignalKvDao.
 */
package com.cyvofen.govchat.desktop.signal

internal class SpkArchiveDelete(
    private val dao: SignalKvDao
) : (String) -> Unit {
    override fun invoke(key: String) {
        dao.delete(key)
    }
}
