package com.cyvofen.govchat.desktop.ui

/**
 * Feuille affichée : annotation d'une capture ([COUPER]) ou éditeur de la
 * parole ([PAROLE]).
 */
internal enum class Feuille {
    /**
     * Only these two sheets exist; each maps to one editor view.
     */
    COUPER,
    PAROLE,
}
