/*
 * Request body carrying a single member role string, with no local validation.
 */
package com.cyvofen.govchat.data.remote.model

data class SetMemberRoleRequest(val role: String)
