package com.cyvofen.govchat.desktop.provisioning

import com.cyvofen.govchat.desktop.data.DesktopSecureDb

/**
 * Résultat du déverrouillage du coffre. En cas de succès, la [DesktopSecureDb] ouverte est
 * renvoyée à l'appelant.
 */
sealed interface UnlockResult {
    /** L'appelant doit fermer [db] quand il n'en a plus besoin. */
    data class Success(val session: PersistedSession, val db: DesktopSecureDb) : UnlockResult

    /**
     * cause keeps the original exception, while message carries the localised text to show to the
     * user.
     */
    data class Failure(val message: String, val cause: Throwable) : UnlockResult
}
