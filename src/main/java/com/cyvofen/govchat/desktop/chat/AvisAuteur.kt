package com.cyvofen.govchat.desktop.chat

/** Signe de multiplication réutilisé dans le marqueur de regroupement (`libellé ×N`). */
private const val MULTIPLIE = '×'

/**
 * Faut-il signaler à l'auteur un événement local sur son message ? Seulement pour
 * le message entrant d'un tiers (expéditeur connu et différent de [moi]) dont
 * l'identifiant est connu.
 */
fun doitSignalerAAuteur(outgoing: Boolean, senderId: String, moi: String, messageId: String): Boolean =
    !outgoing && senderId.isNotBlank() && senderId != moi && messageId.isNotBlank()

/**
 * Libellé de l'avis suivant, avec regroupement « ×N » : si un avis [precedent] est
 * fourni, son compteur (1 par défaut) est incrémenté et ajouté au libellé sous la
 * forme `libellé ×N` au lieu d'empiler des lignes identiques.
 */
fun libelleAvisSuivant(precedent: String?, libelle: String): String {
    val base = "SYSTEM:$libelle"
    if (precedent == null) return base
    // For example, "SYSTEM:Read ×3" yields 3, giving "SYSTEM:Read ×4". A previous notice without
    // ×N counts as 1, giving ×2.
    val compte = precedent.substringAfterLast(MULTIPLIE, "").trim().toIntOrNull() ?: 1
    return "$base $MULTIPLIE${compte + 1}"
}

/**
 * Décide l'action de « Copier » sur un message :
 *  - marqueur système ([contenu] préfixé `SYSTEM:`) → [DecisionCopie.IGNORER] :
 *    rien à transmettre ;
 *  - message protégé ([protege]) → [DecisionCopie.REFUSER_PROTEGE] ;
 *  - sinon → [DecisionCopie.COPIER].
 */
fun decisionCopie(contenu: String, protege: Boolean): DecisionCopie = when {
    // This is checked before protege, so a system marker is ignored rather than refused even on a
    // protected message.
    contenu.startsWith("SYSTEM:") -> DecisionCopie.IGNORER
    protege -> DecisionCopie.REFUSER_PROTEGE
    else -> DecisionCopie.COPIER
}
