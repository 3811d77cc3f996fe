package com.cyvofen.govchat.desktop.call

import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.desktop.call.adhoc.DesktopAdhocCallController
import com.cyvofen.govchat.desktop.call.group.IsolatedGroupCallController
import com.cyvofen.govchat.desktop.call.group.hasActiveWindow
import com.cyvofen.govchat.desktop.chat.ChatWebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Call-waiting on desktop: if a second call comes in while on a call, allow accept (switch) /
 * reject. One pending waiting call at a time; a further incoming one is not taken.
 */
class CallWaitingCoordinator(
    private val p2p: DesktopCallController,
    private val group: IsolatedGroupCallController,
    private val adhoc: DesktopAdhocCallController,
    private val ws: ChatWebSocketClient,
    private val resolveName: (senderId: String) -> String,
    private val groupTitle: (groupId: String) -> String,
) {
    private val ringer = CallRinger()
    private val lock = Any()

    private val _waiting = MutableStateFlow<CallWaiting?>(null)
    /** Non-null → the desktop shows the in-call "Call-waiting" banner. */
    val waiting: StateFlow<CallWaiting?> = _waiting.asStateFlow()

    /** Called with the group or ad-hoc id when the user accepts a waiting group or ad-hoc call. */
    @Volatile
    var onSwitchAccepted: ((String) -> Unit)? = null

    // Ce coordinateur reçoit les retraits d'appels qui sonnaient (DesktopCallRingNotifier.decrocheParUi).
    init { DesktopCallRingNotifier.attente = this }

    /**
     * Incoming 1:1 ringing does not count as active; only outgoing, connected or an open group
     * window does.
     */
    fun anyCallActive(): Boolean {
        val state = p2p.state.value
        val p2pActive = state is DesktopCallController.CallState.Outgoing ||
            state is DesktopCallController.CallState.Active
        return p2pActive || group.state.value.hasActiveWindow
    }

    /**
     * A 1:1 offer arrived while a call is active. Returns true if it was taken as call-waiting
     * (ringing); false → not busy, already one waiting, or the offer is from the current peer.
     */
    fun offerWhileBusy(senderId: String, sdp: String, isVideo: Boolean): Boolean = synchronized(lock) {
        // A re-offer from the peer already in the call is not call-waiting, so the caller handles
        // it normally.
        if (!anyCallActive() || _waiting.value != null || p2p.isCurrentPeer(senderId)) return@synchronized false
        set(CallWaiting.Direct(senderId, sdp, isVideo, resolveName(senderId)))
        true
    }

    /** A group call arrived while a call is active. Returns true if taken as call-waiting. */
    fun groupWhileBusy(groupId: String, isVideo: Boolean): Boolean = synchronized(lock) {
        if (!anyCallActive() || _waiting.value != null) return@synchronized false
        set(CallWaiting.Group(groupId, isVideo, groupTitle(groupId)))
        true
    }

    /** An ad-hoc call was announced while a call is active. One waiting at a time; else decline. */
    fun adhocWhileBusy(info: AdhocCallInfoDTO): Boolean = synchronized(lock) {
        // With no call in progress it is not call waiting: false, and the caller rings it.
        if (!anyCallActive()) return@synchronized false
        // Unlike 1:1 and group offers, a refused ad-hoc call is declined here, so callers need not
        // decline it again.
        if (_waiting.value != null) {
            adhoc.decline(info)
            return@synchronized false
        }
        set(CallWaiting.Adhoc(info, resolveName(info.initiatorId)))
        true
    }

    /** Accept the waiting call: end the current one, then take the waiting one. */
    fun answer() {
        // The slot is cleared under the lock so a concurrent answer, reject or cancel cannot act
        // on the same call twice; the switch itself runs outside the lock.
        val w = synchronized(lock) { (_waiting.value ?: return).also { clear() } }
        // Capture how the user is currently in the call before ending it.
        val wasP2p = p2p.isBusy
        when (w) {
            // A running group call is left first; the switch to the new 1:1 goes through acceptSwitch.
            is CallWaiting.Direct -> {
                // acceptSwitch replaces an existing 1:1 call itself, so only a group call is left
                // here.
                if (!wasP2p) group.leave()
                p2p.acceptSwitch(w.senderId, w.sdp, w.isVideo)
            }
            // End the current call, then join the waiting group.
            is CallWaiting.Group -> {
                if (wasP2p) p2p.hangup() else group.leave()
                // Invoked before join so the listener can prepare for the switch before the join
                // runs.
                onSwitchAccepted?.invoke(w.groupId)
                group.join(w.groupId)
            }
            is CallWaiting.Adhoc -> {
                if (wasP2p) p2p.hangup() else group.leave()
                onSwitchAccepted?.invoke(w.info.adhocId)
                adhoc.accept(w.info)
            }
        }
    }

    /** Reject the waiting call. */
    fun reject() {
        val w = synchronized(lock) { (_waiting.value ?: return).also { clear() } }
        when (w) {
            // Dropped 1:1: tell the caller (who we never accepted) we've gone, so they stop ringing.
            is CallWaiting.Direct ->
                runCatching { ws.sendCallSignaling(w.senderId, "HANGUP", "") }
            is CallWaiting.Group -> Unit
            is CallWaiting.Adhoc -> adhoc.decline(w.info)
        }
    }

    /** The waiting offer was ended by the caller before we answered → drop it. */
    fun cancelWaiting(id: String) {
        synchronized(lock) {
            // Only the call currently waiting can be dropped; an id that does not match leaves it
            // ringing.
            val w = _waiting.value ?: return
            val match = when (w) {
                is CallWaiting.Direct -> w.senderId == id
                is CallWaiting.Group -> w.groupId == id
                is CallWaiting.Adhoc -> w.info.adhocId == id
            }
            if (match) clear()
        }
    }

    /**
     * The current call has ended: if no call is active any more, ring the waiting call, if any,
     * as a normal incoming call.
     */
    fun onActiveCallEnded() {
        val w = synchronized(lock) {
            val pending = _waiting.value ?: return
            // Returns without clearing, so the waiting call and its tone stay until every call has
            // ended.
            if (anyCallActive()) return        // still a call active — nothing to do
            clear()                            // take the pending call and stop the waiting tone
            pending
        }
        // Ring and let the user answer (never auto-accept a call the user may not want).
        when (w) {
            is CallWaiting.Direct -> p2p.ringIncomingOffer(w.senderId, w.sdp, w.isVideo)
            is CallWaiting.Group -> group.onIncoming(w.groupId, w.isVideo)
            is CallWaiting.Adhoc -> group.onIncomingAdhoc(w.info)   // ring the ad-hoc prompt
        }
    }

    private fun set(w: CallWaiting) {
        _waiting.value = w
        // Starting the waiting tone replaces any other pattern on this coordinator's own ringer.
        ringer.startWaiting()
    }

    private fun clear() {
        _waiting.value = null
        // Every path that empties the slot goes through here, so the waiting tone never outlives
        // the banner.
        ringer.stop()
    }
}
