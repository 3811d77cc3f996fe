/*
 * Fixed string tags naming each kind of sync payload, so that the sending and receiving code
 * compare against one shared set of constants instead of repeating string literals that could
 * drift apart.
 */
package com.cyvofen.govchat.data.remote.model

object SyncType {
    const val SENT = "SENT"
    const val READ = "READ"
    const val CONFIGURATION = "CONFIGURATION"
    const val BLOCKED = "BLOCKED"
    const val VERIFIED = "VERIFIED"
    const val REQUEST = "REQUEST"
    const val CONTACTS = "CONTACTS"
    const val GROUPS = "GROUPS"
    const val MESSAGE_DELETED = "MESSAGE_DELETED"
    const val MESSAGE_REQUEST_RESPONSE = "MESSAGE_REQUEST_RESPONSE"
    const val FETCH_LATEST = "FETCH_LATEST"
    const val VIEW_ONCE_OPEN = "VIEW_ONCE_OPEN"
    const val CONTACT_UPDATE = "CONTACT_UPDATE"
    const val CALL_TAKEN = "CALL_TAKEN"
    const val RETRY = "RETRY"
}
