package com.cyvofen.govchat.desktop.signal

/**
 * Sealed Sender : indice du type de contenu de l'envoi scellé — 2 pour le trafic
 * de service, 0 pour le texte.
 */
internal fun indiceDeContenu(traficDeService: Boolean): Int =
    if (traficDeService) 2
    else 0
