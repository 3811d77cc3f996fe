package com.cyvofen.govchat.desktop

import java.io.File

/**
 * Runtime environment detection.
 *
 * A packaged release is one running from a jpackage installation, i.e.
 * `jpackage.app-path` is set, not blank, and points at an existing file.
 */
object RuntimeEnv {
    /** True only for a real installed/release build. */
    val packagedRelease: Boolean =
        System.getProperty("jpackage.app-path")
            ?.takeIf { it.isNotBlank() }
            ?.let { File(it).exists() }
            ?: false
}
