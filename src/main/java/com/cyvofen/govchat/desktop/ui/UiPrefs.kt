package com.cyvofen.govchat.desktop.ui

import java.util.prefs.Preferences

/**
 * Préférences d'interface, persistées d'un lancement à l'autre dans la base
 * Java Preferences de l'utilisateur.
 */
internal object UiPrefs {
    /**
     * Node path is shared with any other build reading this user's preferences, so renaming it
     * loses saved values.
     */
    private val node = Preferences.userRoot().node("omniiasec/desktop/ui")

    private const val KEY_SIDEBAR_DP = "sidebarWidthDp"

    /** Largeur mémorisée du panneau des conversations, ou `null` si jamais réglée. */
    fun sidebarWidthDp(): Float? = node.getFloat(KEY_SIDEBAR_DP, -1f).takeIf { it > 0f }

    /**
     * Values at or below zero are stored but read back as null, since -1 marks unset.
     */
    fun setSidebarWidthDp(value: Float) {
        node.putFloat(KEY_SIDEBAR_DP, value)
    }

    private const val KEY_CLOSE_TO_TRAY = "closeToTray"

    /**
     * Préférence « fermer la fenêtre » : `true` = réduire dans la barre des
     * tâches, `false` = quitter pour de bon, `null` = jamais réglée.
     */
    fun closeToTray(): Boolean? = when (node.get(KEY_CLOSE_TO_TRAY, "")) {
        "tray" -> true
        "quit" -> false
        else -> null
    }

    /**
     * Stored as text so an absent key is distinguishable from an explicit choice.
     */
    fun setCloseToTray(toTray: Boolean) {
        node.put(KEY_CLOSE_TO_TRAY, if (toTray) "tray" else "quit")
    }
}
