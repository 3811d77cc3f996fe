package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.cyvofen.govchat.desktop.chat.DirectoryStore
import com.cyvofen.govchat.desktop.chat.MessageStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Action builders used by ThreadMessageItem: each binds one message (and its conversation) to a
 * thread-pane callback, so the bubble receives plain `() -> Unit` actions.
 */

internal fun makeDeleteForEveryoneAction(
    on: (String, String) -> Unit,
    msg: MessageStore.StoredMessage,
    peer: String,
): () -> Unit = { on(msg.messageId, peer) }

internal fun makeMarkViewOnceOpenedAction(
    on: (String, String) -> Unit,
    msg: MessageStore.StoredMessage,
    peer: String,
): () -> Unit = { on(msg.messageId, peer) }

internal fun makeRetryMessageAction(
    on: (String, String) -> Unit,
    msg: MessageStore.StoredMessage,
    peer: String,
): () -> Unit = { on(msg.messageId, peer) }

internal fun makeDeleteForMeAction(
    on: (String, String) -> Unit,
    msg: MessageStore.StoredMessage,
    peer: String,
): () -> Unit = { on(msg.messageId, peer) }

internal fun makeForwardAction(
    on: (MessageStore.StoredMessage) -> Unit,
    msg: MessageStore.StoredMessage,
): () -> Unit = { on(msg) }

/** Same effect as a start-to-end swipe ([ReplyDismissCallback]): [msg] becomes the reply target. */
internal fun makeReplyAction(
    msg: MessageStore.StoredMessage,
    replyingTo: MutableState<MessageStore.StoredMessage?>,
): () -> Unit = { replyingTo.value = msg }

internal fun makeCopyAction(
    on: (MessageStore.StoredMessage) -> Unit,
    msg: MessageStore.StoredMessage,
): () -> Unit = { on(msg) }

/**
 * Scrolls the thread to the quoted message and highlights it. The thread list holds exactly
 * [ChatUiState.activeMessages], so a message's index in it is its item index. A quoted message
 * outside the loaded window makes the thread load an older page instead.
 */
internal fun makeScrollToQuotedAction(
    scope: CoroutineScope,
    state: ChatUiState,
    listState: LazyListState,
    onLoadOlder: () -> Unit,
    highlighted: MutableState<String?>,
): (String) -> Unit = { quotedId ->
    val i = state.activeMessages.indexOfFirst { it.messageId == quotedId }
    if (i >= 0) {
        highlighted.value = quotedId
        scope.launch { listState.animateScrollToItem(i) }
    } else {
        scrollToQuotedLoadOlder(onLoadOlder)
    }
}

/** Name shown above an incoming group message: the directory name, else a short id. */
internal fun groupSenderName(senderId: String, directory: Map<String, DirectoryStore.Entry>): String =
    directory[senderId]?.displayName?.takeIf { it.isNotBlank() } ?: senderId.take(8)
