package com.cyvofen.govchat.desktop.ui

import com.cyvofen.govchat.desktop.call.EtatAppelsVivants
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.chat.DirectoryStore
import com.cyvofen.govchat.desktop.chat.GroupStore
import com.cyvofen.govchat.desktop.chat.MessageStore

/** État observé par l'interface. */
data class ChatUiState(
    val deviceName: String,
    val selfId: String,
    val connection: ChatController.ConnectionState,
    val conversations: List<MessageStore.ConversationSummary>,
    val activePeer: String?,
    val activeMessages: List<MessageStore.StoredMessage>,
    val sendState: ChatController.SendState,
    val directory: Map<String, DirectoryStore.Entry>,
    val typing: ChatController.Typing?,
    val verified: Boolean,
    val contacts: List<DirectoryStore.Entry>,
    val groups: List<GroupStore.Group> = emptyList(),
    val transfers: Map<String, ChatController.Transfer> = emptyMap(),
    val callHistory: List<MessageStore.StoredMessage> = emptyList(),
    /** Ids des conférences dont un appel de groupe est en cours. */
    val activeGroupCalls: Set<String> = emptySet(),
    /** État des appels vivants. */
    val appelsVivants: EtatAppelsVivants = EtatAppelsVivants(),
)
