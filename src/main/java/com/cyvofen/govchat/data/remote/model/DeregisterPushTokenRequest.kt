/*
 * Carries an FCM token, a VoIP token or both; each defaults to null.
 */
package com.cyvofen.govchat.data.remote.model

data class DeregisterPushTokenRequest(
    val fcmToken: String? = null,
    val voipToken: String? = null
)
