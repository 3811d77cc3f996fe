package com.cyvofen.govchat.desktop.chat

/**
 * À qui adresser l'avis « message lu » du message que l'auteur du geste vient de voir ?
 */
fun destinationDeLAvis(
    groupeDuMessage: String?,
    contactDuMessage: String?,
    auteurDuGeste: String,
    conversationOuverteAvecAuteur: Boolean,
): DestinationAvis = when {
    // Message d'un groupe : c'est ce groupe qui est notifie,
    // quel que soit l'auteur.
    !groupeDuMessage.isNullOrBlank() -> DestinationAvis.Groupe(groupeDuMessage)

    // Conversation directe avec l'auteur du geste : c'est lui qui est prevenu.
    !contactDuMessage.isNullOrBlank() && contactDuMessage == auteurDuGeste ->
        DestinationAvis.Direct(contactDuMessage)

    // Sinon, on ne prévient l'auteur que si la conversation avec lui est ouverte.
    conversationOuverteAvecAuteur -> DestinationAvis.Direct(auteurDuGeste)

    else -> DestinationAvis.Ignore
}

/**
 * Conversation qui reçoit le substitut visible d'un message illisible de [expediteur] : le
 * même choix que [destinationDeLAvis] ; `null` = aucune (on journalise seulement).
 */
fun placeDuSubstitut(
    groupeId: String?,
    groupeVisible: Boolean,
    expediteur: String,
    conversationOuverte: Boolean,
): String? = when (
    val destination = destinationDeLAvis(
        groupeDuMessage = groupeId.takeIf { groupeVisible },
        contactDuMessage = null,
        auteurDuGeste = expediteur,
        conversationOuverteAvecAuteur = conversationOuverte,
    )
) {
    is DestinationAvis.Groupe -> destination.groupId
    is DestinationAvis.Direct -> destination.contactId
    DestinationAvis.Ignore -> null
}
