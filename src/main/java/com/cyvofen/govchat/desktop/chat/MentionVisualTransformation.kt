package com.cyvofen.govchat.desktop.chat

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Affiche les mentions SANS leur syntaxe `@[Nom](uuid)` :
 * l'utilisateur voit « @Nom », l'UUID reste invisible.
 *
 * Le brouillon réel conserve toujours le motif `@[Nom](uuid)` ; seule la VUE
 * est transformée. [OffsetMapping] traduit les positions du curseur entre texte réel et
 * texte affiché, et reste dans les bornes (coerceIn) pour ne JAMAIS planter le curseur
 * lors de l'effacement d'une mention (ex. `@[Sophie](uuid)` → `@Sophie` → …).
 */
class MentionVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val original = text.text
        if (!original.contains("@[")) return TransformedText(text, OffsetMapping.Identity)

        val affiche = StringBuilder()
        // One slot per real offset plus one for the end position, so the cursor after the last
        // character maps too.
        val reelVersAffiche = IntArray(original.length + 1) // index : 0..original.length
        val afficheVersReel = ArrayList<Int>()              // index : 0..affiche.length

        var finPrecedente = 0
        for (m in Mentions.REGEX.findAll(original)) {
            // 1) Texte normal avant la mention (copié caractère par caractère).
            for (i in finPrecedente until m.range.first) {
                reelVersAffiche[i] = affiche.length
                afficheVersReel.add(i)
                affiche.append(original[i])
            }
            // 2) La mention : on n'affiche que « @Nom ».
            val rendu = "@${m.groupValues[1]}"
            val debut = m.range.first
            val fin = m.range.last + 1 // exclusif
            // Les N caractères de « @Nom » pointent sur N indices réels consécutifs (l'UUID,
            // non affiché, est donc sauté — jamais accessible au curseur). Cap défensif < fin.
            for (k in rendu.indices) {
                // Display index k of "@Name" maps to real index debut+k; since "@Name" is shorter
                // than the full pattern, the cap never hides the closing part wrongly. Example:
                // "@[Al](u1)" gives @,A,l mapped to 0,1,2.
                afficheVersReel.add((debut + k).coerceAtMost(fin - 1))
            }
            // Indices réels de la mention (incl. « ]( », uuid, « ) ») → dans « @Nom ».
            for (i in debut until fin) {
                // Every real index inside the pattern lands within "@Name"; the cap pins the uuid
                // and brackets to its last character. Example: "@[Al](u1)" real 3..8 all map to
                // display 2.
                reelVersAffiche[i] = (affiche.length + (i - debut))
                    .coerceAtMost(affiche.length + rendu.length - 1)
            }
            affiche.append(rendu)
            finPrecedente = fin
        }
        // 3) Texte normal final + bornes (curseur « en fin »).
        for (i in finPrecedente until original.length) {
            reelVersAffiche[i] = affiche.length
            afficheVersReel.add(i)
            affiche.append(original[i])
        }
        // The end offset is set separately because the loops only cover indices below
        // original.length.
        reelVersAffiche[original.length] = affiche.length
        afficheVersReel.add(original.length)
        val table = afficheVersReel.toIntArray()

        val correspondance = object : OffsetMapping {
            // Offsets are clamped so an out-of-range cursor during a deletion never indexes past
            // the tables.
            override fun originalToTransformed(offset: Int): Int =
                reelVersAffiche[offset.coerceIn(0, original.length)]

            override fun transformedToOriginal(offset: Int): Int =
                table[offset.coerceIn(0, table.size - 1)]
        }
        return TransformedText(AnnotatedString(affiche.toString()), correspondance)
    }
}
