package com.cyvofen.govchat.desktop.call.adhoc

import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.desktop.call.group.DesktopCallE2EEKeyManager
import com.cyvofen.govchat.desktop.net.AdhocCallApi
import com.cyvofen.govchat.desktop.net.ApiClient
import java.util.concurrent.Executors

/**
 * Appels de groupe ad hoc (issus d'un appel 1:1) : réagit aux trames WebSocket `ADHOC_CALL_*` et fait les
 * appels REST ([AdhocCallApi]) ; la room elle-même est rejointe par l'hôte via [onJoinReady].
 */
class DesktopAdhocCallController(
    api: ApiClient,
    /** Clés E2EE des appels : les participants annoncés sont autorisés à fournir la clé de la room. */
    private val e2ee: DesktopCallE2EEKeyManager,
) {
    private val adhocApi = AdhocCallApi(api)

    /** Les appels REST partent d'un fil dédié, dans l'ordre des demandes (l'UI ne bloque pas). */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "adhoc-call").apply { isDaemon = true } }

    /** Invitation reçue (`ADHOC_CALL_INVITE`). */
    @Volatile
    var onIncomingInvite: ((AdhocCallInfoDTO) -> Unit)? = null

    /** Jeton et URL LiveKit obtenus (join accepté, ou `ADHOC_CALL_UPGRADE`) : la room peut être rejointe. */
    @Volatile
    var onJoinReady: ((AdhocCallInfoDTO) -> Unit)? = null

    /** L'appel ad hoc est terminé (`ADHOC_CALL_END`), avec son id. */
    @Volatile
    var onEnded: ((adhocId: String) -> Unit)? = null

    /** Le serveur a refusé le join d'une invitation acceptée. */
    @Volatile
    var onAcceptFailed: (() -> Unit)? = null

    /** Accepte l'invitation : POST join, puis [onJoinReady] avec la réponse, ou [onAcceptFailed]. */
    fun accept(info: AdhocCallInfoDTO) {
        worker.submit {
            val joined = runCatching { adhocApi.join(info.adhocId) }.getOrNull()
            if (joined == null) onAcceptFailed?.invoke() else onJoinReady?.invoke(joined)
        }
    }

    /** Décline l'invitation ; une clé déjà reçue pour sa room est oubliée. */
    fun decline(info: AdhocCallInfoDTO) {
        worker.submit {
            adhocApi.decline(info.adhocId)
            if (info.roomName.isNotBlank()) e2ee.clearKey(info.roomName)
        }
    }

    /** Fait de l'appel 1:1 avec [partnerId] un appel ad hoc où [invitedIds] sont invités : POST création, puis
     *  [onJoinReady] avec la réponse (le partenaire reçoit `ADHOC_CALL_UPGRADE`, les invités `ADHOC_CALL_INVITE`). */
    fun create(partnerId: String, invitedIds: List<String>, isVideo: Boolean) {
        worker.submit {
            runCatching { adhocApi.create(partnerId, invitedIds, isVideo) }.getOrNull()?.let { onJoinReady?.invoke(it) }
        }
    }

    /** Invite [invitedIds] dans l'appel ad hoc en cours. */
    fun invite(adhocId: String, invitedIds: List<String>) {
        worker.submit { adhocApi.invite(adhocId, invitedIds) }
    }

    /** Quitte l'appel ad hoc côté serveur (sans y mettre fin pour les autres). */
    fun leave(adhocId: String) {
        worker.submit { adhocApi.leave(adhocId) }
    }

    /** Trame `ADHOC_CALL_*` reçue du serveur ; sans [info], rien à faire. */
    fun onWsFrame(type: String, info: AdhocCallInfoDTO?) {
        val i = info ?: return
        when (type) {
            "ADHOC_CALL_INVITE" -> {
                // L'initiateur distribue la clé dès qu'il entre : ses envois sont acceptés avant notre join.
                e2ee.setAuthorizedMembers(i.roomName, i.participants + i.initiatorId)
                onIncomingInvite?.invoke(i)
            }
            // Appel 1:1 promu en appel ad hoc : le jeton vient avec la trame, sinon on le demande par join.
            "ADHOC_CALL_UPGRADE" ->
                if (i.token != null && i.lkUrl != null) onJoinReady?.invoke(i) else accept(i)
            // Nouveaux participants : autorisés à leur tour pour la clé de la room.
            "ADHOC_CALL_UPDATE" -> e2ee.setAuthorizedMembers(i.roomName, i.participants)
            "ADHOC_CALL_END" -> onEnded?.invoke(i.adhocId)
            // ADHOC_CALL_DECLINED / ADHOC_CALL_PENDING : rien à afficher sur desktop.
            else -> Unit
        }
    }
}
