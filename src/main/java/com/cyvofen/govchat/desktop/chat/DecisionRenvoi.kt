package com.cyvofen.govchat.desktop.chat

/**
 * Décision de renvoi d'un message, selon la présence d'un contenu
 * renvoyable et d'une clé de ratchet courante.
 */
sealed class DecisionRenvoi {
    /** Renvoyer le contenu ; [archiverDabord] vaut `true` quand une clé
     *  de ratchet courante existe et doit être archivée d'abord. */
    data class Renvoyer(val archiverDabord: Boolean) : DecisionRenvoi()

    /** Pas de contenu renvoyable, mais une clé de ratchet courante existe. */
    object MessageNul : DecisionRenvoi()

    /** Ni contenu renvoyable ni clé de ratchet courante : rien à faire. */
    object Ignorer : DecisionRenvoi()
}

/**
 * Pur — aucune E/S n'a lieu ici. Le premier argument indique la
 * présence d'une clé de ratchet courante.
 */
fun decisionDeRenvoi(
    cleDeRatchetCourante: Boolean,
    contenuRenvoyable: Boolean,
): DecisionRenvoi = when {
    // Content wins over the key check: with content, the key only sets archiverDabord, e.g. (true,
    // true) gives Renvoyer(true) and (false, true) gives Renvoyer(false).
    contenuRenvoyable -> DecisionRenvoi.Renvoyer(archiverDabord = cleDeRatchetCourante)
    // Reached only without resendable content, so a current key alone gives MessageNul.
    cleDeRatchetCourante -> DecisionRenvoi.MessageNul
    else -> DecisionRenvoi.Ignorer
}
