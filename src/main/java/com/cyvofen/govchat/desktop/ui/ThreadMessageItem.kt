/*
 * Renders one thread message as a MessageBubble, choosing from the message's flags and its
 * grouping with neighbours which actions and decorations apply. The constructor holds every input
 * for the row, and invoke reads them in a single pass. invoke works out sender name, header and
 * avatar visibility, builds action lambdas that are null where an action does not apply, and looks
 * up any transfer for the message. Each action lambda is wrapped in remember, so it keeps its
 * identity across recompositions until one of its keys changes.
 */
package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.cyvofen.govchat.desktop.chat.MessageStore
import com.cyvofen.govchat.desktop.chat.parseAttachment

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class ThreadMessageItem(
    private val state: ChatUiState,
    private val isGroupIncoming: Boolean,
    private val msg: MessageStore.StoredMessage,
    private val isContinuation: Boolean,
    private val groupedWithNewer: Boolean,
    private val onDeleteForEveryone: (String, String) -> Unit,
    private val peer: String,
    private val onMarkViewOnceOpened: (String, String) -> Unit,
    private val onRetryMessage: (String, String) -> Unit,
    private val onTriggerExpiredRefresh: () -> Unit,
    private val onOpenAttachment: (FileAttachment) -> Unit,
    private val onLoadImage: (FileAttachment, (File?) -> Unit) -> Unit,
    private val onDeleteForMe: (String, String) -> Unit,
    private val onForwardMessage: (MessageStore.StoredMessage) -> Unit,
    private val replyingTo: MutableState<MessageStore.StoredMessage?>,
    private val onMessageCopied: (MessageStore.StoredMessage) -> Unit,
    private val threadScope: CoroutineScope,
    private val onLoadOlder: () -> Unit,
    private val listState: LazyListState,
    private val highlightedMessageId: MutableState<String?>,
    private val onSaveAttachment: (FileAttachment) -> Unit,
    private val onToggleVoice: (FileAttachment, String) -> Unit,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // Read once from state and passed to MessageBubble unchanged.
        val appelsVivants = state.appelsVivants
        // The sender name is looked up in the directory only for incoming group messages; all
        // other messages get null.
        val senderName = if (isGroupIncoming) groupSenderName(msg.senderId, state.directory) else null
        // The header marks the start of a run and the avatar marks its end. For example, with
        // three consecutive messages, where the first and second are grouped with a newer one and
        // the second and third are continuations, only the first shows a header and only the third
        // shows an avatar.
        val headerVisible = isGroupIncoming && !isContinuation
        val avatarVisible = isGroupIncoming && !groupedWithNewer
        // Delete for everyone is built only for outgoing messages not already deleted for
        // everyone. Otherwise MessageBubble receives null for this action.
        val onDeleteEveryone = if (msg.outgoing && !msg.deletedForEveryone) {
            remember(onDeleteForEveryone, msg, peer) { makeDeleteForEveryoneAction(onDeleteForEveryone, msg, peer) }
        } else {
            null
        }
        // Marking as opened applies only to incoming view-once messages that have not yet been
        // opened.
        val onMarkOpened = if (msg.viewOnce && !msg.viewOnceOpened && !msg.outgoing) {
            remember(onMarkViewOnceOpened, msg, peer) { makeMarkViewOnceOpenedAction(onMarkViewOnceOpened, msg, peer) }
        } else {
            null
        }
        // Retry is offered only for outgoing messages whose status is STATUS_FAILED.
        val onRetry = if (msg.status == MessageStore.STATUS_FAILED && msg.outgoing) {
            remember(onRetryMessage, msg, peer) { makeRetryMessageAction(onRetryMessage, msg, peer) }
        } else {
            null
        }
        // The expiry callback is passed only when the message carries an expiry time.
        val onExpire = if (msg.expiresAt != null) onTriggerExpiredRefresh else null
        // A transfer may be keyed by the message id or by the attachment's file id.
        val transfer = state.transfers[msg.messageId]
            ?: parseAttachment(msg.content)?.fileId?.let { state.transfers[it] }
        MessageBubble(
            message = msg,
            senderName = senderName,
            isContinuation = isContinuation,
            headerVisible = headerVisible,
            avatarVisible = avatarVisible,
            onOpenAttachment = onOpenAttachment,
            onLoadImage = onLoadImage,
            onDeleteForEveryone = onDeleteEveryone,
            onDeleteForMe = remember(onDeleteForMe, msg, peer) {
                makeDeleteForMeAction(onDeleteForMe, msg, peer)
            },
            onMarkViewOnceOpened = onMarkOpened,
            onRetryMessage = onRetry,
            onExpire = onExpire,
            onForward = remember(onForwardMessage, msg) { makeForwardAction(onForwardMessage, msg) },
            onReply = remember(replyingTo, msg) { makeReplyAction(msg, replyingTo) },
            onCopy = remember(onMessageCopied, msg) { makeCopyAction(onMessageCopied, msg) },
            onScrollToQuoted = remember(threadScope, state, listState, onLoadOlder, highlightedMessageId) {
                makeScrollToQuotedAction(threadScope, state, listState, onLoadOlder, highlightedMessageId)
            },
            onSaveAttachment = onSaveAttachment,
            onToggleVoice = onToggleVoice,
            transfer = transfer,
            appelsVivants = appelsVivants,
        )
    }
}
