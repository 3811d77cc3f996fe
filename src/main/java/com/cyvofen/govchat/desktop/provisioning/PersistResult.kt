package com.cyvofen.govchat.desktop.provisioning

/**
 * Result of writing a session to disk.
 */
sealed interface PersistResult {
    /**
     * Paths of the two files that were written.
     */
    data class Success(
        val storePath: String,
        val metaPath: String,
    ) : PersistResult

    /**
     * Carries the message and the underlying exception.
     */
    data class Failure(
        val message: String,
        val cause: Throwable,
    ) : PersistResult
}
