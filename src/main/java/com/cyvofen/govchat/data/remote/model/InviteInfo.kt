/*
 * Carries an invite's creator ID and pseudonym, with an optional preKeyBundle that defaults to
 * null.
 */
package com.cyvofen.govchat.data.remote.model

data class InviteInfo(
    val creatorId: String,
    val pseudonym: String,
    val preKeyBundle: PublicKeysBundle? = null
)
