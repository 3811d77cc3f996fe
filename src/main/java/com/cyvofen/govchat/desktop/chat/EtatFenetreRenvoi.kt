/*
 * Carries the verdict from fenetreDeRenvoi, plus the window start and count to pass back on the
 * next call.
 */
package com.cyvofen.govchat.desktop.chat

data class EtatFenetreRenvoi(
  val autorise: Boolean,
  val debut: Long,
  val compte: Int
)
