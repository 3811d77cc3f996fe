package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.cyvofen.govchat.desktop.call.EtatAppelsVivants
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.chat.DesktopVoicePlayer
import com.cyvofen.govchat.desktop.chat.Mentions
import com.cyvofen.govchat.desktop.chat.MessageStore
import com.cyvofen.govchat.desktop.chat.parseAttachment
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.ui.theme.OmniiaPalette
import com.cyvofen.govchat.desktop.ui.theme.OmniiaShape
import com.google.gson.Gson

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

private val bubbleGson = Gson()

/**
 * One message of the thread: text (with mentions shown as `@Name`), its quote, `FILE:`
 * attachments, `CALL:` records, `SYSTEM:` notices, the deleted-for-everyone marker, the expiry
 * timer and the delivery ticks. Right click opens the message actions; a null action is not
 * offered.
 */
@Composable
internal fun MessageBubble(
    message: MessageStore.StoredMessage,
    senderName: String?,
    isContinuation: Boolean,
    headerVisible: Boolean,
    avatarVisible: Boolean,
    onOpenAttachment: (FileAttachment) -> Unit,
    onLoadImage: (FileAttachment, (File?) -> Unit) -> Unit,
    onDeleteForEveryone: (() -> Unit)?,
    onDeleteForMe: () -> Unit,
    onMarkViewOnceOpened: (() -> Unit)?,
    onRetryMessage: (() -> Unit)?,
    onExpire: (() -> Unit)?,
    onForward: () -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onScrollToQuoted: (quotedId: String) -> Unit,
    onSaveAttachment: (FileAttachment) -> Unit,
    onToggleVoice: (FileAttachment, String) -> Unit,
    transfer: ChatController.Transfer?,
    appelsVivants: EtatAppelsVivants,
) {
    // The expiry callback fires once the message's time is up, so the thread drops it.
    val expiresAt = message.expiresAt
    if (onExpire != null && expiresAt != null) {
        LaunchedEffect(message.messageId, expiresAt) {
            val wait = expiresAt - System.currentTimeMillis()
            if (wait > 0) delay(wait)
            onExpire()
        }
    }
    if (message.content.startsWith("SYSTEM:")) {
        SystemNotice(message, onDeleteForMe, onScrollToQuoted)
        return
    }
    val mine = message.outgoing
    val attachment = if (message.deletedForEveryone) null else parseAttachment(message.content)
    val isCall = message.content.startsWith("CALL:")
    val items = {
        buildList {
            if (!message.deletedForEveryone) {
                add(ContextMenuItem(S.chat_cd_reply, onReply))
                if (!isCall) add(ContextMenuItem(S.chat_cd_forward, onForward))
                if (attachment == null && !isCall) add(ContextMenuItem(S.btn_copy, onCopy))
                // A protected (transfer-locked) file is not saved out of the app.
                if (attachment != null && !message.transferLocked) add(ContextMenuItem(S.chat_cd_save) { onSaveAttachment(attachment) })
            }
            onRetryMessage?.let { add(ContextMenuItem(S.btn_retry, it)) }
            add(ContextMenuItem(S.chat_delete_for_me, onDeleteForMe))
            onDeleteForEveryone?.let { add(ContextMenuItem(S.chat_delete_for_all, it)) }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = if (isContinuation) 1.dp else 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Incoming group messages keep a column for the avatar, shown on the newest of a run.
        if (senderName != null) {
            if (avatarVisible) Avatar(senderName) else Spacer(Modifier.width(32.dp))
            Spacer(Modifier.width(8.dp))
        }
        ContextMenuArea(items = items) {
            Surface(
                shape = OmniiaShape.bubble,
                color = if (mine) OmniiaPalette.BubbleMine else OmniiaPalette.BubbleOther,
                contentColor = if (mine) OmniiaPalette.BubbleTextMine else OmniiaPalette.BubbleTextOther,
                modifier = Modifier.widthIn(max = 520.dp),
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    if (headerVisible && senderName != null) {
                        Text(senderName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.tertiary)
                    }
                    when {
                        message.deletedForEveryone -> Text(
                            if (mine) S.chat_msg_deleted_by_me else S.chat_msg_deleted_by_other,
                            fontStyle = FontStyle.Italic,
                        )
                        else -> {
                            val quotedId = message.replyToId
                            if (quotedId != null) {
                                Quote(message.replyToSender, message.replyToContent, mine) { onScrollToQuoted(quotedId) }
                            }
                            when {
                                attachment != null -> AttachmentBody(
                                    message, attachment, onOpenAttachment, onLoadImage,
                                    onMarkViewOnceOpened, onSaveAttachment, onToggleVoice,
                                )
                                isCall -> CallBody(message, appelsVivants)
                                else -> Text(Mentions.toDisplay(message.content))
                            }
                        }
                    }
                    if (transfer != null) {
                        Spacer(Modifier.height(4.dp))
                        LinearProgressIndicator(progress = { transfer.progress }, modifier = Modifier.width(180.dp))
                        Text(transfer.phase, style = MaterialTheme.typography.labelSmall)
                    }
                    Footer(message, onRetryMessage)
                }
            }
        }
    }
}

@Composable
private fun Avatar(name: String) {
    Box(
        modifier = Modifier.size(32.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(name.take(1).uppercase(), style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun Quote(sender: String?, content: String?, mine: Boolean, onClick: () -> Unit) {
    val bar = if (mine) OmniiaPalette.BubbleTextMine else MaterialTheme.colorScheme.tertiary
    Row(
        modifier = Modifier
            .padding(bottom = 4.dp)
            .background(bar.copy(alpha = 0.08f), OmniiaShape.badge)
            .clickable(onClick = onClick)
            .padding(6.dp),
    ) {
        Box(Modifier.width(3.dp).heightIn(min = 28.dp).background(bar))
        Spacer(Modifier.width(6.dp))
        Column {
            if (!sender.isNullOrBlank()) Text(sender, style = MaterialTheme.typography.labelMedium)
            Text(
                Mentions.toDisplay(content.orEmpty()),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun SystemNotice(
    message: MessageStore.StoredMessage,
    onDeleteForMe: () -> Unit,
    onScrollToQuoted: (String) -> Unit,
) {
    val text = when (message.content) {
        ChatController.SYSTEM_IDENTITY_RESET -> S.chat_identity_reset
        ChatController.SYSTEM_DECRYPT_FAILED -> S.chat_decrypt_failed
        else -> message.content.removePrefix("SYSTEM:")
    }
    // A copy / forward notice points at the message it is about.
    val origine = ChatController.idOrigineDeLAvis(message.messageId)
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        ContextMenuArea(items = { listOf(ContextMenuItem(S.chat_delete_for_me, onDeleteForMe)) }) {
            Surface(shape = OmniiaShape.pill, color = MaterialTheme.colorScheme.surfaceVariant) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    if (origine != null) {
                        TextButton(onClick = { onScrollToQuoted(origine) }) {
                            Text(S.chat_notice_goto_message, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AttachmentBody(
    message: MessageStore.StoredMessage,
    att: FileAttachment,
    onOpenAttachment: (FileAttachment) -> Unit,
    onLoadImage: (FileAttachment, (File?) -> Unit) -> Unit,
    onMarkViewOnceOpened: (() -> Unit)?,
    onSaveAttachment: (FileAttachment) -> Unit,
    onToggleVoice: (FileAttachment, String) -> Unit,
) {
    // View-once media: opened once through the attachment opener, then only a marker remains.
    if (message.viewOnce) {
        if (message.viewOnceOpened || message.outgoing) {
            Text(if (message.viewOnceOpened) S.chat_opened else S.chat_cd_view_once, fontStyle = FontStyle.Italic)
        } else {
            TextButton(onClick = { onMarkViewOnceOpened?.invoke(); onOpenAttachment(att) }) { Text(S.chat_tap_to_open) }
        }
        return
    }
    when {
        att.mimeType.startsWith("image/") -> {
            var bitmap by remember(att.fileId) { mutableStateOf<ImageBitmap?>(null) }
            LaunchedEffect(att.fileId) {
                onLoadImage(att) { file ->
                    bitmap = file?.let { f ->
                        runCatching { org.jetbrains.skia.Image.makeFromEncoded(f.readBytes()).toComposeImageBitmap() }.getOrNull()
                    }
                }
            }
            val bmp = bitmap
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = att.filename,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.widthIn(max = 320.dp).heightIn(max = 320.dp).clickable { onOpenAttachment(att) },
                )
            } else {
                FileRow(att, Icons.Filled.InsertDriveFile) { onOpenAttachment(att) }
            }
        }
        att.mimeType.startsWith("audio/") -> VoiceBody(message, att, onToggleVoice)
        else -> FileRow(att, Icons.Filled.InsertDriveFile) { onOpenAttachment(att) }
    }
    Row {
        // The bubble's text colour, so the actions stay readable on either bubble.
        val actionColors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current)
        TextButton(onClick = { onOpenAttachment(att) }, colors = actionColors) { Text(S.chat_cd_open) }
        if (!message.transferLocked) TextButton(onClick = { onSaveAttachment(att) }, colors = actionColors) { Text(S.chat_cd_save) }
    }
}

/** Voice note: play / pause, its waveform filled as it plays, and the time. */
@Composable
private fun VoiceBody(message: MessageStore.StoredMessage, att: FileAttachment, onToggleVoice: (FileAttachment, String) -> Unit) {
    val player by DesktopVoicePlayer.state.collectAsState()
    val current = player.messageId == message.messageId
    val playing = current && player.isPlaying
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onToggleVoice(att, message.messageId) }) {
            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) S.chat_cd_pause else S.chat_cd_play)
        }
        val played = if (current && player.durationMs > 0) player.positionMs.toFloat() / player.durationMs else 0f
        Waveform(att.waveform.orEmpty(), Modifier.width(160.dp), played)
        Spacer(Modifier.width(8.dp))
        val sec = if (current) (player.positionMs / 1000).toInt() else att.duration
        Text("%d:%02d".format(sec / 60, sec % 60), style = MaterialTheme.typography.labelSmall)
    }
}

/** Bars of [levels] (0..100); those before [played] (0..1) in full colour. */
@Composable
internal fun Waveform(levels: List<Int>, modifier: Modifier = Modifier, played: Float = 1f) {
    val color = LocalContentColor.current
    Row(modifier.height(28.dp), horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.CenterVertically) {
        levels.forEachIndexed { i, level ->
            val done = i < played * levels.size
            Box(Modifier.width(2.dp).height((3 + level / 4).dp).background(if (done) color else color.copy(alpha = 0.35f)))
        }
    }
}

@Composable
private fun FileRow(
    att: FileAttachment,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String = att.filename,
    onClick: () -> Unit,
) {
    Row(Modifier.clickable(onClick = onClick).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sizeLabel(att.size), style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun CallBody(message: MessageStore.StoredMessage, appelsVivants: EtatAppelsVivants) {
    val rec = runCatching {
        bubbleGson.fromJson(message.content.removePrefix("CALL:"), CallRecord::class.java)
    }.getOrNull()
    if (rec == null) {
        Text(S.call_ended)
        return
    }
    val enCours = rec.ongoing && appelsVivants.enCours(message.messageId, message.peerId, rec.isGroup)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(if (rec.isVideo) Icons.Filled.Videocam else Icons.Filled.Call, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(if (rec.isVideo) S.chat_call_video else S.chat_call_audio)
            Text(
                when {
                    enCours -> if (rec.isGroup) S.chat_group_call_active else S.chat_call_active
                    rec.isMissed -> S.call_no_answer
                    else -> S.call_ended + durationLabel(rec.durationSeconds)
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Expiry timer, time of day and, for own messages, the status tick (a failed one retries). */
@Composable
private fun Footer(message: MessageStore.StoredMessage, onRetryMessage: (() -> Unit)?) {
    Row(
        modifier = Modifier.padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val faint = androidx.compose.material3.LocalContentColor.current.copy(alpha = 0.6f)
        if (message.transferLocked) Icon(Icons.Filled.Lock, null, Modifier.size(12.dp), tint = faint)
        if (message.expiresAt != null) Icon(Icons.Filled.Timer, null, Modifier.size(12.dp), tint = faint)
        Text(timeLabel(message.timestamp), style = MaterialTheme.typography.labelSmall, color = faint)
        if (message.outgoing) StatusTick(message.status, faint, onRetryMessage)
    }
}

@Composable
private fun RowScope.StatusTick(status: Int, faint: Color, onRetryMessage: (() -> Unit)?) {
    val mod = Modifier.size(14.dp)
    when (status) {
        MessageStore.STATUS_SENDING -> Icon(Icons.Filled.Schedule, S.cd_msg_sending, mod, tint = faint)
        MessageStore.STATUS_SENT -> Icon(Icons.Filled.Done, S.cd_msg_sent, mod, tint = faint)
        MessageStore.STATUS_DELIVERED -> Icon(Icons.Filled.DoneAll, S.cd_msg_delivered, mod, tint = faint)
        MessageStore.STATUS_READ -> Icon(Icons.Filled.DoneAll, S.cd_msg_read, mod, tint = OmniiaPalette.ReadReceipt)
        MessageStore.STATUS_FAILED -> Icon(
            Icons.Filled.ErrorOutline,
            S.cd_msg_failed,
            if (onRetryMessage != null) mod.clickable(onClick = onRetryMessage) else mod,
            tint = MaterialTheme.colorScheme.error,
        )
    }
}

private fun timeLabel(ts: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))

private fun durationLabel(seconds: Int): String =
    if (seconds <= 0) "" else " · %d:%02d".format(seconds / 60, seconds % 60)

private fun sizeLabel(bytes: Long): String = when {
    bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
    bytes >= 1024 -> "%d KB".format(bytes / 1024)
    else -> "$bytes B"
}
