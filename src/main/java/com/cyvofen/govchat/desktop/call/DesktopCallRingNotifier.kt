package com.cyvofen.govchat.desktop.call

/**
 * Retire ce qui est montré pour un appel qui sonne une fois qu'il est décroché dans l'UI ou terminé
 * ailleurs : sur desktop, le bandeau et la tonalité d'appel en attente du [CallWaitingCoordinator] courant
 * (les fenêtres d'appel entrant suivent l'état des contrôleurs).
 */
object DesktopCallRingNotifier {
    /** Coordinateur de la session en cours ; il s'inscrit à sa création. */
    @Volatile
    var attente: CallWaitingCoordinator? = null

    /** L'appel [id] (pair, groupe ou appel ad hoc) ne sonne plus : retire son appel en attente. */
    fun decrocheParUi(id: String) {
        attente?.cancelWaiting(id)
    }
}
