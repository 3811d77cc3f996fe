package com.cyvofen.govchat.data.remote.model

/**
 * Rapport de santé agrégé de l'appareil pour un jour donné.
 *
 * `compteurs` est une carte générique nom > nombre afin de pouvoir ajouter ou retirer
 * une métrique sans changer la structure.
 */
data class RapportSanteDTO(
    /** Jour du rapport. */
    val jour: String,

    // --- Snapshot ---
    val platform: String,
    val appVersion: String,
    val versionCode: Long,
    val osVersion: String,
    val modele: String,

    /**
     * Compteurs cumulés, <nom, nombre>.
     */
    val compteurs: Map<String, Long>
)
