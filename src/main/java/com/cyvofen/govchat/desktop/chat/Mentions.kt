package com.cyvofen.govchat.desktop.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Format de mention persisté dans le texte du message : `@[Nom affiché](userId)`.
 *
 * À l'AFFICHAGE, on remplace le motif par le `@Nom` simple via [toDisplay].
 */
object Mentions {

    /** Parse / re-écrit un motif de mention `@[Nom](uuid)` dans le contenu d'un message. */
    internal val REGEX = Regex("@\\[([^\\]]+)]\\(([^)]+)\\)")

    /**
     * Remplace les motifs de mention persistés par `@Nom` simple.
     */
    fun toDisplay(text: String): String {
        if (!text.contains("@[")) return text
        return REGEX.replace(text) { match ->
            "@${match.groupValues[1]}"
        }
    }

    /**
     * Extrait la requête de mention en cours de saisie, à partir de la position du
     * curseur. Retourne la paire (indexDébutArobase, requête) si le dernier `@` avant le
     * curseur n'est pas suivi de `[`, se trouve en début de texte ou après une espace
     * (ou saut de ligne), et qu'il n'y a ni espace ni saut de ligne entre le `@` et le curseur.
     *
     * Exemples :
     *   texte="@al", cursor=3   → Pair(0, "al")
     *   texte="hi @bo", cursor=6→ Pair(3, "bo")
     *   texte="@[Alice](uid) bo", cursor=16 → null (mention déjà persistée)
     *   texte="hello", cursor=5 → null (pas de @)
     */
    fun extractQuery(text: String, cursorPosition: Int): Pair<Int, String>? {
        // A cursor at 0 has nothing before it, and one past the end is rejected rather than
        // throwing in substring.
        if (cursorPosition <= 0 || cursorPosition > text.length) return null
        val beforeCursor = text.substring(0, cursorPosition)
        val atIndex = beforeCursor.lastIndexOf('@')
        if (atIndex == -1) return null
        // Ne pas activer le sélecteur si la mention est déjà persistée ( @[...](...) )
        if (atIndex + 1 < beforeCursor.length && beforeCursor[atIndex + 1] == '[') return null
        // Un `@` de mention ne commence qu'en début de texte ou après une espace
        // (ou saut de ligne) : un `@` au milieu d'un mot (mail « xyz@gmail.com ») n'est PAS une
        // mention.
        if (atIndex > 0 && beforeCursor[atIndex - 1] != ' ' && beforeCursor[atIndex - 1] != '\n') return null
        val query = beforeCursor.substring(atIndex + 1)
        // Annuler si la requête est trop longue (> 30 chars) ou contient une espace
        if (query.length > 30 || query.contains(' ') || query.contains('\n')) return null
        return Pair(atIndex, query)
    }

    /**
     * Remplace la requête en cours (de [atStartIndex] à la fin de la "word" courante)
     * par le motif de mention complet `@[displayName](userId) `.
     * Retourne le nouveau texte et l'index du curseur après insertion.
     */
    fun insert(currentText: String, atStartIndex: Int, candidate: MentionCandidate): Pair<String, Int> {
        val before = currentText.substring(0, atStartIndex)
        val mention = "@[${candidate.displayName}](${candidate.userId}) "
        // Chercher la fin de la "word" après atStartIndex
        val afterQueryEnd = (atStartIndex until currentText.length)
            .firstOrNull { currentText[it] == ' ' || currentText[it] == '\n' }
            ?: currentText.length
        // Leading spaces of the rest are dropped because the inserted mention already ends with
        // one space, avoiding a double space.
        val after = currentText.substring(afterQueryEnd).trimStart(' ')
        val newText = before + mention + after
        // The cursor lands just after the trailing space of the inserted mention.
        val newCursor = before.length + mention.length
        return Pair(newText, newCursor)
    }

    /**
     * Détecte un effacement qui a entamé une mention `@[Nom](uuid)`, afin qu'aucun
     * fragment déchiré ne reste dans le texte.
     *
     * Appelé avec l'ancien et le nouveau champ : si l'action est un effacement qui MORD UNE
     * mention, on supprime toute la mention (du `@` au `)` inclus) et l'on place le curseur
     * à l'endroit où commençait cette mention.
     * Correction du BLOC entier dès le premier caractère mordu.
     */
    fun fixBrokenMention(ancien: TextFieldValue, nouveau: TextFieldValue): TextFieldValue {
        val texteAncien = ancien.text
        val texteNouveau = nouveau.text
        // Seule une action d'effacement nous intéresse ici.
        if (texteNouveau.length >= texteAncien.length) return nouveau
        // Pas de mention dans le texte initial → rien à protéger.
        if (!texteAncien.contains("@[")) return nouveau

        val debutSupprime = nouveau.selection.start
        // Assumes a contiguous deletion starting at the new cursor. Example: deleting 3 characters
        // with the cursor at 5 gives the range [5, 8) in the old text.
        val finSupprimee = debutSupprime + (texteAncien.length - texteNouveau.length)

        // Curseur hors-bornes → ne pas interférer.
        if (debutSupprime < 0 || debutSupprime > texteNouveau.length) return nouveau
        // Garde : un vrai effacement garde le préfixe avant le curseur identique. Sinon,
        // c'est un remplacement de bloc (collage / autocomplétion) — on laisse passer.
        if (texteAncien.substring(0, debutSupprime) != texteNouveau.substring(0, debutSupprime)) {
            // A changed prefix means the edit was not a plain deletion at the cursor, so the
            // computed range would be wrong.
            return nouveau
        }

        // Mention morsée ? Une mention dont la plage [start, end] CHEVAUCHE strictement la
        // plage supprimée [debutSupprime, finSupprimee). Exclut le cas « suppression juste après
        // la mention » (le curseur démarre à end+1, pas de chevauchement).
        val mentionTouchee = REGEX.findAll(texteAncien).firstOrNull { m ->
            m.range.first < finSupprimee && m.range.last + 1 > debutSupprime
        } ?: return nouveau

        // The mention is removed from the OLD text, so characters deleted outside the mention are
        // restored.
        val reparé = texteAncien.removeRange(mentionTouchee.range.first, mentionTouchee.range.last + 1)
        return TextFieldValue(reparé, TextRange(mentionTouchee.range.first))
    }
}
