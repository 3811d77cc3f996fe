/*
 * Invite request whose constructor defaults are one use and an expiresIn of zero.
 */
package com.cyvofen.govchat.data.remote.model

data class CreateInviteRequest(
    val maxUses: Int = 1,
    val expiresIn: Int = 0
)
