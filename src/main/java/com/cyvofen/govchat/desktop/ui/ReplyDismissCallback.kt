/*
 * Handles swipe events on a message bubble: a start-to-end swipe makes this message the reply
 * target, and the swipe is always refused.
 */
package com.cyvofen.govchat.desktop.ui

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState

import com.cyvofen.govchat.desktop.chat.MessageStore

internal class ReplyDismissCallback(
    private val msg: MessageStore.StoredMessage,
    private val replyingTo: MutableState<MessageStore.StoredMessage?>,
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        // Other swipe values leave replyingTo unchanged.
        if (value == SwipeToDismissBoxValue.StartToEnd) {
            replyingTo.value = msg
        }
        // Swiping only starts a reply; the bubble itself is never dismissed.
        return false
    }
}
