/*
 * Wraps a list of IceServerDTO entries as one response object.
 */
package com.cyvofen.govchat.data.remote.model

data class IceServersResponse(
    val iceServers: List<IceServerDTO>
)
