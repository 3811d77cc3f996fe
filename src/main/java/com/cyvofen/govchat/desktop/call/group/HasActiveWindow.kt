package com.cyvofen.govchat.desktop.call.group

/**
 * Vrai tant que l'appel de groupe a une fenêtre ouverte (connexion en cours ou appel actif).
 */
val GroupCallState.hasActiveWindow: Boolean
    get() = this is GroupCallState.Active || this is GroupCallState.Joining
