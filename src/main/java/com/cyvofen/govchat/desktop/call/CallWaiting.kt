package com.cyvofen.govchat.desktop.call

import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO

/** One incoming call that arrived while we are already on a 1:1 or group call (call-waiting). */
sealed interface CallWaiting {
    /** What the in-call popup should show as "from X". */
    val title: String
    /**
     * Drives whether the popup offers a video or audio answer.
     */
    val isVideo: Boolean

    data class Direct(
        val senderId: String,
        val sdp: String,
        override val isVideo: Boolean,
        override val title: String,
    ) : CallWaiting

    data class Group(
        val groupId: String,
        override val isVideo: Boolean,
        override val title: String,
    ) : CallWaiting

    data class Adhoc(
        val info: AdhocCallInfoDTO,
        override val title: String,
    ) : CallWaiting {
        /**
         * Derived from the DTO rather than stored, so it always reflects info.
         */
        override val isVideo get() = info.isVideo
    }
}
