package com.cyvofen.govchat.desktop.groupe

/**
 * Qui est autorisé à démarrer un appel audio/vidéo dans un groupe.
 *
 * Valeurs de wire :
 *  - `"everyone"` — tout membre peut appeler (défaut, aussi le repli si la valeur est NULL ou vide)
 *  - `"admins"` — uniquement les admins ou le propriétaire
 *  - `"owner"` — uniquement le propriétaire
 */
enum class NiveauAppelGroupe(val valeur: String) {
    // "Everyone" : n'importe quel membre peut appeler (défaut)
    TOUS("everyone"),

    // "Admins" : seulement les admins ou le propriétaire peuvent appeler
    ADMINS("admins"),

    // "Owner" : seulement le propriétaire peut appeler
    PROPRIETAIRE("owner");

    /**
     * Adding a level needs a branch here, or its wire value parses as PROPRIETAIRE.
     */
    companion object {
        /**
         * Analyse une chaîne de wire nullable ou vide en niveau autorisé. Défaut à [TOUS]
         * pour NULL ou vide ; toute valeur inconnue donne [PROPRIETAIRE], le niveau le plus strict.
         */
        fun depuis(valeur: String?): NiveauAppelGroupe = when (valeur) {
            // Matching is exact and case-sensitive: "Admins" or " admins" is unknown and becomes
            // PROPRIETAIRE.
            ADMINS.valeur -> ADMINS
            PROPRIETAIRE.valeur -> PROPRIETAIRE
            // An unknown value falls to PROPRIETAIRE, so a new wire value from a newer server
            // restricts calls instead of opening them to everyone.
            TOUS.valeur, "", null -> TOUS
            else -> PROPRIETAIRE
        }
    }
}
