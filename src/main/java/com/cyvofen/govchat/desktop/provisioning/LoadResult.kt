package com.cyvofen.govchat.desktop.provisioning

/**
 * Result of loading a session from disk.
 */
sealed interface LoadResult {
    /**
     * Holds the session read from disk.
     */
    data class Success(val session: PersistedSession) : LoadResult
    /**
     * Carries the message and the underlying exception.
     */
    data class Failure(val message: String, val cause: Throwable) : LoadResult
}
