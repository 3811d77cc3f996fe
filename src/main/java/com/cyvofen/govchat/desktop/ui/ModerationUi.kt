package com.cyvofen.govchat.desktop.ui

import kotlinx.coroutines.flow.Flow

// ── Modération ───────────────────────────────────────────────────────────────
// Tout est défaut no-op : un écran qui ne fournit rien reçoit des rappels vides.
data class ModerationUi(
    val estModerateur: Boolean = false,
    val peutRetirerInitiateur: Boolean = false,
    /** Mon micro est coupé par un modérateur. */
    val coupeParModerateur: Boolean = false,
    val maMainLevee: Boolean = false,
    val onBasculerMain: (() -> Unit)? = null,
    val onCouperTousSauf: (exceptions: List<String>) -> Unit = {},
    val onRendreLaParole: (cibles: List<String>) -> Unit = {},
    val onRendreLaParoleATous: () -> Unit = {},
    val onRetirerInitiateur: () -> Unit = {},
    /** Avis d'état côté client (refus d'action, etc.). Null = aucun flux d'avis. */
    val avis: Flow<String>? = null,
    /** La cible peut-elle être modérée sur cet appareil ? Défaut : modérable. */
    val peutModererSur: (participantId: String) -> Boolean = { true },
)
