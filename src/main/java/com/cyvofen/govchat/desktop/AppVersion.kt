package com.cyvofen.govchat.desktop

/**
 * Application version string.
 */
object AppVersion {
    /**
     * Compile-time constant, so callers inline this value; changing it requires recompiling them.
     */
    const val VERSION: String = "1.1.1"
}
