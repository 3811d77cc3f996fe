package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.google.gson.Gson

private val gson = Gson()

/**
 * Pièce jointe d'un contenu `FILE:{json}`, ou `null` si le contenu n'en est pas une ou si son
 * JSON est illisible.
 */
fun parseAttachment(content: String): FileAttachment? {
    if (!content.startsWith("FILE:")) return null
    return runCatching { gson.fromJson(content.removePrefix("FILE:"), FileAttachment::class.java) }.getOrNull()
}
