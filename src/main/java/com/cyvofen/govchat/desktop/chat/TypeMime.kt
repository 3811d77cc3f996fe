package com.cyvofen.govchat.desktop.chat

import java.net.URLConnection

/**
 * Type MIME d'une pièce jointe : le type sondé par le système ([typeSonde], souvent `null` sous
 * Linux) s'il est connu, sinon celui que donne l'extension de [nomDeFichier], sinon
 * `application/octet-stream`.
 */
fun typeMimeDe(nomDeFichier: String, typeSonde: String?): String =
    typeSonde?.takeIf { it.isNotBlank() }
        ?: URLConnection.guessContentTypeFromName(nomDeFichier)
        ?: "application/octet-stream"
