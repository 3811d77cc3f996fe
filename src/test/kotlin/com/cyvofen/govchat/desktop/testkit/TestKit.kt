/*
 * Helpers that tests call in order: startServer, newPhone, then linkDesktop, which links through
 * ProvisioningClient, writes and unlocks the vault under a given home and waits for the controller
 * to connect; makeContacts and history then act on the Desktop objects it returns. Every wait
 * polls through waitUntil, so a step that never happens fails with an AssertionError naming it
 * instead of hanging. Because user.home is shared by the whole JVM, withHome changes it only under
 * one lock.
 */
package com.cyvofen.govchat.desktop.testkit

import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.provisioning.PersistResult
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.provisioning.ProvisioningClient
import com.cyvofen.govchat.desktop.provisioning.ProvisioningState
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import com.cyvofen.govchat.desktop.provisioning.StoreSecurityMode
import com.cyvofen.govchat.desktop.provisioning.UnlockResult
import com.cyvofen.govchat.desktop.ui.CallRecord
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import stubs.phone.Phone
import stubs.server.StubServer

// Shared by the end-to-end tests: the server stand-in in-process, accounts made by the phone
// stand-in, desktops linked to them through the real ProvisioningClient, vault and ChatController.

/** Polls [cond] every 20 ms until it holds; fails naming [what] after [timeoutMs]. */
fun waitUntil(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
    // cond is tested before the clock, so a condition already true returns at once; the deadline
    // is tested only after a failed check, so a wait can overrun timeoutMs by one 20 ms sleep plus
    // one run of cond.
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The server stand-in on a free loopback port; stop() it when done. */
fun startServer(): StubServer = StubServer().also { it.start() }

/** A new account on the server, made by the phone stand-in. */
fun newPhone(serverBaseUrl: String): Phone = Phone(serverBaseUrl).also { it.register() }

/**
 * One lock for the whole JVM: user.home is a global property, so two overlapping withHome blocks
 * would let SessionStore use another desktop's folder.
 */
private val homeLock = Any()

/** Runs [block] with user.home at [home], where SessionStore puts this desktop's vault (OMNIIASEC_HOME unset). */
fun <T> withHome(home: File, block: () -> T): T = synchronized(homeLock) {
    val old = System.getProperty("user.home")
    System.setProperty("user.home", home.path)
    // The previous value is restored in finally, so an exception from block still puts user.home
    // back.
    try { block() } finally { System.setProperty("user.home", old) }
}

/** One linked, unlocked desktop; [close] closes its controller and its vault. */
class Desktop(
    val phone: Phone,
    val home: File,
    val session: PersistedSession,
    val db: DesktopSecureDb,
    val controller: ChatController,
) : AutoCloseable {
    val userId: String get() = session.userId
    override fun close() = controller.close()
}

/**
 * Links a desktop to [phone]'s account as LinkDeviceScreen drives ProvisioningClient: start() off the
 * calling thread, the phone reads the QR and sends [linkingToken], then completeLinking([deviceName]).
 * Returns the state it ends in: LinkingComplete or Failed.
 */
fun linkToPhone(
    serverBaseUrl: String,
    phone: Phone,
    deviceName: String = "desktop",
    linkingToken: String = phone.linkingToken(),
): ProvisioningState {
    // A thread-safe list, as the client's callback may append from another thread while this one
    // reads it in waitUntil; every state is kept, so AwaitingScan can still be found after later
    // states arrive.
    val states = CopyOnWriteArrayList<ProvisioningState>()
    val client = ProvisioningClient(serverBaseUrl) { states += it }
    fun ended() = states.lastOrNull().let { it is ProvisioningState.LinkingComplete || it is ProvisioningState.Failed }
    try {
        // start() runs on its own daemon thread, so this thread can poll for the QR, and a start()
        // that never returns does not keep the JVM alive.
        thread(name = "provisioning", isDaemon = true) { client.start() }
        waitUntil("the QR") { states.any { it is ProvisioningState.AwaitingScan } || ended() }
        // When the client ends before any QR, its last state is returned and the phone is never
        // used.
        val scan = states.filterIsInstance<ProvisioningState.AwaitingScan>().firstOrNull() ?: return states.last()
        phone.provision(scan.qrUrl, linkingToken)
        waitUntil("the ProvisionMessage") { states.any { it is ProvisioningState.LinkingTokenReceived } || ended() }
        if (ended()) return states.last()
        client.completeLinking(deviceName)
        waitUntil("the end of linking", cond = ::ended)
        return states.last()
    } finally {
        // Runs on every path, including the early returns and a timeout's AssertionError.
        client.stop()
    }
}

/**
 * [linkToPhone], then as LinkDeviceScreen: the vault written under [home] with [secret], opened, and
 * ChatController.create; returns once the controller is CONNECTED.
 */
fun linkDesktop(
    serverBaseUrl: String,
    home: File,
    phone: Phone = newPhone(serverBaseUrl),
    secret: String = "1234",
    mode: StoreSecurityMode = StoreSecurityMode.PIN,
): Desktop {
    // The default phone is made before this line runs, so a call without one registers a fresh
    // account on the server.
    val done = linkToPhone(serverBaseUrl, phone) as? ProvisioningState.LinkingComplete
        ?: throw AssertionError("linking failed")
    val unlocked = withHome(home) {
        SessionStore.reset()
        // Only PIN mode records a length, taken from the secret: the default "1234" gives 4; other
        // modes pass null.
        val pinLength = if (mode == StoreSecurityMode.PIN) secret.length else null
        val persisted = SessionStore.persist(PersistedSession.fromLinkingComplete(done, serverBaseUrl), secret, mode, pinLength)
        check(persisted is PersistResult.Success) { persisted }
        SessionStore.unlock(secret) as? UnlockResult.Success ?: throw AssertionError("unlock failed")
    }
    // connect runs after withHome has returned, so the wait for CONNECTED does not hold homeLock.
    return Desktop(phone, home, unlocked.session, unlocked.db, connect(serverBaseUrl, unlocked))
}

/** ChatController.create on an unlocked vault, waiting until it is CONNECTED. */
fun connect(serverBaseUrl: String, unlocked: UnlockResult.Success): ChatController =
    ChatController.create(serverBaseUrl, unlocked.session, unlocked.db).also { c ->
        waitUntil("CONNECTED") { c.connection.value == ChatController.ConnectionState.CONNECTED }
    }

/** The CALL: records of [d]'s calls tab with [peer], oldest first. */
internal fun history(d: Desktop, peer: Desktop): List<CallRecord> =
    d.controller.callHistory.value.filter { it.peerId == peer.userId }.reversed()
        .map { Gson().fromJson(it.content.removePrefix("CALL:"), CallRecord::class.java) }

/** Makes the two accounts contacts as users do: [inviter] makes an invite link, [joiner] resolves it and unblocks [inviter]. */
fun makeContacts(inviter: Desktop, joiner: Desktop) {
    // Null in each reference means its callback has not answered yet; the callbacks may arrive on
    // other threads, hence the atomics.
    val token = AtomicReference<String?>()
    val resolved = AtomicReference<Boolean?>()
    val unblocked = AtomicReference<Boolean?>()
    // A null token is stored as an empty string so that the wait below still ends.
    inviter.controller.createInviteLink { t, _ -> token.set(t ?: "") }
    waitUntil("the invite link") { token.get() != null }
    joiner.controller.resolveInvite(token.get()!!) { ok, _ -> resolved.set(ok) }
    waitUntil("the invite resolved") { resolved.get() != null }
    // The waits only show that an answer came; these checks fail the test when the answer was a
    // refusal.
    check(resolved.get() == true) { "invite not resolved" }
    joiner.controller.unblockContact(inviter.userId) { ok -> unblocked.set(ok) }
    waitUntil("the unblock") { unblocked.get() != null }
    check(unblocked.get() == true) { "unblock refused" }
}
