package com.cyvofen.govchat.desktop.i18n

import java.util.Locale

/** Localisation FR/EN — `I18n`. La locale de l'OS détermine la langue par défaut au lancement. */
object I18n {
    val lang: Lang = if (Locale.getDefault().language.lowercase() == "en") Lang.EN else Lang.FR

    /** Renvoie la chaîne localisée pour [key] (repli FR, puis la clé brute). */
    fun tr(key: String): String = when (lang) {
        // EN falls back to FR per key, so a key missing in EN shows French text rather than the
        // raw key.
        Lang.EN -> Strings.EN[key] ?: Strings.FR[key] ?: key
        Lang.FR -> Strings.FR[key] ?: key
    }

    /** Formate la chaîne localisée de [key] avec [args] via [String.format]. */
    fun fmt(key: String, vararg args: Any): String =
        String.format(Locale.ROOT, tr(key), *args)

    /**
     * Choisit la forme plurielle de [key] pour [quantity] : `one` si 1, sinon `other`
     * (repli sur `other`, puis sur le FR, puis la clé brute). Sans [args], [quantity]
     * sert d'argument de format. S'appuie sur [Strings.EN_PLURALS] / [Strings.FR_PLURALS].
     */
    fun plural(key: String, quantity: Int, vararg args: Any): String {
        val forms = when (lang) {
            Lang.EN -> Strings.EN_PLURALS[key] ?: Strings.FR_PLURALS[key]
            Lang.FR -> Strings.FR_PLURALS[key]
        } ?: Strings.FR_PLURALS[key] ?: return key
        // Only 1 maps to "one"; 0 and negatives take "other", e.g. quantity 0 gives the "other"
        // form.
        val category = if (quantity == 1) "one" else "other"
        val template = forms[category] ?: forms["other"] ?: return key
        // Locale.ROOT keeps number formatting stable whatever the OS locale, e.g. 1234.5 stays
        // "1234.5".
        return String.format(Locale.ROOT, template, *(if (args.isEmpty()) arrayOf<Any>(quantity) else args))
    }
}
