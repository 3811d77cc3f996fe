/*
 * Feeds MediaGallery.build a list of content strings, each paired with a Long, and checks how it
 * sorts them. FILE: entries are parsed as attachment JSON and split by type into medias or
 * documents, the voice note is left out, malformed JSON is dropped, and plain text is searched for
 * links.
 */
package com.cyvofen.govchat.desktop.chat

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class MediaGalleryTest {
    /**
     * Each entry is the FILE: prefix followed by one JSON object, with only the filename and MIME
     * type varying.
     */
    private fun file(name: String, mime: String) =
        """FILE:{"fileId":"f-$name","key":"k","iv":"i","filename":"$name","mimeType":"$mime","size":1}"""

    @Test
    fun `files are split into media and documents, voice notes left out, links found in text`() {
        val r = MediaGallery.build(
            listOf(
                file("photo.jpg", "image/jpeg") to 1L,
                file("rapport.pdf", "application/pdf") to 2L,
                file("cyvofen_voice_1.m4a", "audio/mp4") to 3L,
                "FILE:{pas du json" to 4L,
                "voir https://exemple.org/a, et http://b.fr." to 5L,
            ),
        )
        assertEquals(listOf("photo.jpg"), r.medias.map { it.attachment.filename })
        assertEquals(listOf("rapport.pdf"), r.documents.map { it.attachment.filename })
        // A comma or period right after a link is not part of the found url.
        assertEquals(listOf("https://exemple.org/a", "http://b.fr"), r.links.map { it.url })
    }
}
