/*
 * Login body pairing a pseudonym with a password hash, both serialized under their property names.
 */
package com.cyvofen.govchat.data.remote.model

data class LoginRequest(val pseudonym: String, val passwordHash: String)
