package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.data.remote.model.FileAttachment

/**
 * Construit les catégories « Médias / Documents / Liens » du panneau d’infos à partir
 * de l’historique de la conversation déjà en mémoire. Détection HEURISTIQUE
 * simple : préfixe `FILE:` (contenu JSON de pièce jointe) et regex d’URL.
 */
object MediaGallery {

    /**
     * The match runs to the next whitespace, so trailing punctuation is captured here and trimmed
     * per match in the loop below.
     */
    private val URL_REGEX = Regex("""https?://[^\s]+""", RegexOption.IGNORE_CASE)

    data class FileEntry(val attachment: FileAttachment, val timestamp: Long)

    data class LinkEntry(val url: String, val timestamp: Long)

    data class Result(
        val medias: List<FileEntry>,
        val documents: List<FileEntry>,
        val links: List<LinkEntry>,
    )

    /** [contents] = (texte/contenu, horodatage) des messages. */
    fun build(contents: List<Pair<String, Long>>): Result {
        val medias = mutableListOf<FileEntry>()
        val documents = mutableListOf<FileEntry>()
        val links = mutableListOf<LinkEntry>()

        for ((content, ts) in contents) {
            if (content.startsWith("FILE:")) {
                // Malformed JSON or a null parse skips the message entirely; it is neither a
                // file nor scanned for links.
                val att = parseAttachment(content) ?: continue
                if (att.filename.contains("cyvofen_voice_")) continue // notes vocales exclues
                val mt = att.mimeType
                // Only image, video and audio MIME prefixes count as media; any other type,
                // including an empty one, goes to documents.
                if (mt.startsWith("image/") || mt.startsWith("video/") || mt.startsWith("audio/")) {
                    medias += FileEntry(att, ts)
                } else {
                    documents += FileEntry(att, ts)
                }
            } else {
                // A message starting with FILE: is never scanned for URLs, even if its JSON holds
                // one.
                URL_REGEX.findAll(content).forEach { m ->
                    links += LinkEntry(m.value.trimEnd('.', ',', ')'), ts)
                }
            }
        }
        return Result(medias, documents, links)
    }
}
