/*
 * Carries the group name, description, avatar URL and member strings; callPolicy defaults to null.
 */
package com.cyvofen.govchat.data.remote.model

data class CreateGroupRequest(
    val name: String,
    val description: String,
    val avatarUrl: String,
    val members: List<String>,
    val callPolicy: String? = null
)
