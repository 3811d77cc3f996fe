package com.cyvofen.govchat.desktop.call.group

import com.google.gson.JsonParser

/**
 * Attributs de participant lus pour la modération :
 * - `attributes["omniia.coupe"] == "1"` : participant COUPÉ.
 * - `attributes["omniia.main"]` non vide : MAIN LEVÉE.
 * - `metadata` JSON `{"moderation":{"initiateurRetiree":true}}` : retrait de l'initiateur.
 */
object ModerationAttributs {
    /**
     * Keys are shared with whatever writes these participant attributes, so renaming them breaks
     * reading of existing values.
     */
    const val COUPE = "omniia.coupe"
    const val MAIN_LEVEE = "omniia.main"

    /** Participant coupé par la modération. */
    fun estCoupe(attributs: Map<String, String>) = attributs[COUPE] == "1"

    /** Main levée active (attribut présent et non vide). */
    fun mainLevee(attributs: Map<String, String>) = attributs[MAIN_LEVEE]?.isNotBlank() == true

    /** Lit `initiateurRetiree` dans le `metadata` JSON d'un participant. Tolérant à l'absence/malforme. */
    fun lireRetraitModeration(metadonnees: String?): Boolean {
        // Null, empty or whitespace metadata means no withdrawal, without attempting to parse.
        if (metadonnees.isNullOrBlank()) return false
        // Any parse error, non-object root, or non-boolean value falls back to false instead of
        // throwing to the caller.
        return runCatching {
            JsonParser.parseString(metadonnees).asJsonObject
                .getAsJsonObject("moderation")
                ?.get("initiateurRetiree")?.asBoolean ?: false
        }.getOrDefault(false)
    }
}
