/*
 * Request body carrying a single call policy string, with no local validation.
 */
package com.cyvofen.govchat.data.remote.model

data class SetCallPolicyRequest(val callPolicy: String)
