package com.cyvofen.govchat.desktop.net

/** Un membre + son rôle, tel que renvoyé par `GET /v1/groups/{id}/members`. */
data class GroupMemberRole(val userId: String, val role: String)
