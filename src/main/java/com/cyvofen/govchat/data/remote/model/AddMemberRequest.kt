/*
 * Request body carrying the list of user IDs to add as members.
 */
package com.cyvofen.govchat.data.remote.model

data class AddMemberRequest(
    val userIds: List<String>
)
