package com.cyvofen.govchat.desktop.provisioning

/** Mode de déverrouillage du coffre. */
enum class StoreSecurityMode { PIN, PASSWORD }
