package com.cyvofen.govchat.desktop.ui

/**
 * Indicateur de session pour la bannière de mise à jour : une fois consommée,
 * elle reste consommée jusqu'à la fin du processus.
 */
internal object UpdateBannerSession {
    /**
     * Not synchronised; plain flag with no volatile guarantee across threads.
     */
    var consumed: Boolean = false
}
