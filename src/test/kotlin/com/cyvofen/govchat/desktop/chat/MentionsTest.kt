/*
 * Checks Mentions, which stores a mention in text as @[Name](userId) and shows it as @Name.
 * extractQuery finds the query being typed before the cursor, insert swaps it for the stored
 * pattern, and MentionVisualTransformation maps the cursor between the stored text and the shown
 * text.
 */
package com.cyvofen.govchat.desktop.chat

import androidx.compose.ui.text.AnnotatedString
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MentionsTest {
    @Test
    fun `a mention query starts only at a word start and stops at a space`() {
        // In "hi @bo" with the cursor at 6, the @ is at index 3, so the result is its index paired
        // with the text after it.
        assertEquals(3 to "bo", Mentions.extractQuery("hi @bo", 6))
        // An @ that follows a letter starts no query.
        assertNull(Mentions.extractQuery("mail xyz@gmail", 14))
        assertNull(Mentions.extractQuery("@bo b", 5))
        // A completed stored mention is not read as a new query.
        assertNull(Mentions.extractQuery("@[Al](u1) x", 11))
    }

    @Test
    fun `insert replaces the query with the stored pattern and shows it as @Name`() {
        val (texte, curseur) = Mentions.insert("salut @al suite", 6, MentionCandidate("u1", "Alice"))
        assertEquals("salut @[Alice](u1) suite", texte)
        // "salut " is 6 characters and "@[Alice](u1)" is 12, which makes 18. The cursor lands at
        // 19, after the space that follows.
        assertEquals(19, curseur)
        assertEquals("salut @Alice suite", Mentions.toDisplay(texte))

        val vue = MentionVisualTransformation().filter(AnnotatedString(texte))
        assertEquals("salut @Alice suite", vue.text.text)
        // In the shown text, "salut @Alice " is 6 + 6 + 1 = 13 characters, so stored offset 19
        // maps to 13.
        assertEquals(13, vue.offsetMapping.originalToTransformed(curseur))
    }
}
