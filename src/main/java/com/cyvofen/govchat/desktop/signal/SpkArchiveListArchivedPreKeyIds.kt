/*
 * Function adapter returning the archived pre-key IDs SignalKvDao finds under a prefix.
 */
package com.cyvofen.govchat.desktop.signal

internal class SpkArchiveListArchivedPreKeyIds(
    private val dao: SignalKvDao
) : (String) -> List<Int> {
    override fun invoke(prefix: String): List<Int> = dao.listArchivedPreKeyIds(prefix)
}
