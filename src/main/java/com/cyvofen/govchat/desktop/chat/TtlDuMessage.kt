package com.cyvofen.govchat.desktop.chat

/** La vraie échéance du message gagne toujours sur le TTL actuel de la conversation. */
fun ttlDuMessage(expiresAt: Long?, timestamp: Long, ttlDeLaConversation: Long?): Long? =
  if (expiresAt != null && expiresAt > 0) (expiresAt - timestamp).takeIf { it > 0 }
  else ttlDeLaConversation
