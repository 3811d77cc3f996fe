package com.cyvofen.govchat.desktop.i18n

/** Langues localisées supportées. */
enum class Lang { FR, EN }
