/*
 * Lists the three possible outcomes of a copy decision, with no behavior.
 */
package com.cyvofen.govchat.desktop.chat

enum class DecisionCopie {
    COPIER,
    REFUSER_PROTEGE,
    IGNORER,
}
