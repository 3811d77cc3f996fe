package com.cyvofen.govchat.desktop.call.group

import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.desktop.call.group.child.runGroupCallChild
import com.cyvofen.govchat.desktop.call.group.ipc.GcCommand
import com.cyvofen.govchat.desktop.call.group.ipc.GcEvent
import com.cyvofen.govchat.desktop.call.group.ipc.GcParticipant
import com.cyvofen.govchat.desktop.call.group.ipc.GroupCallIpc
import com.cyvofen.govchat.desktop.net.ApiClient
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The group-call IPC (JSON lines on the control socket, frames on the second socket), each side
 * through its real code with the other side played by the test as the real one writes and reads it.
 * No LiveKit library here: the child is driven only as far as it goes without one.
 */
class GroupCallIpcTest {
    @TempDir lateinit var dir: File

    private val loopback = InetAddress.getByName("127.0.0.1")

    @Test
    fun `child reads the parent's commands and answers with events`() {
        // As the parent's spawnChild: two loopback ports, control accepted first, then frames.
        ServerSocket(0, 1, loopback).use { ctl ->
            ServerSocket(0, 1, loopback).use { frm ->
                val child = thread { runGroupCallChild(arrayOf("--group-call-child", "${ctl.localPort}", "${frm.localPort}")) }
                val sock = ctl.accept().apply { soTimeout = 10_000 }
                val frames = frm.accept().apply { soTimeout = 10_000 }
                val r = sock.getInputStream().bufferedReader()
                val w = sock.getOutputStream().writer()
                assertEquals(GcEvent("ready"), GroupCallIpc.readLine<GcEvent>(r))
                // A connect without a token fails before any LiveKit call, with its reason.
                GroupCallIpc.writeLine(w, GcCommand(cmd = "connect", url = "ws://127.0.0.1:7880", isVideo = true))
                assertEquals(GcEvent("state", value = "failed", reason = "url/token manquant"), GroupCallIpc.readLine<GcEvent>(r))
                GroupCallIpc.writeLine(w, GcCommand(cmd = "disconnect"))
                assertNull(r.readLine())
                assertNull(GroupCallIpc.readFrame(DataInputStream(frames.getInputStream())))
                child.join(5_000)
                assertFalse(child.isAlive)
            }
        }
    }

    @Test
    fun `parent follows the child's state, participants and frames, and steers it`() {
        // The parent starts "jpackage.app-path" with the two ports; this launcher only hands them to
        // the test, which then connects to the parent as runGroupCallChild does.
        val ports = File(dir, "ports")
        val launcher = File(dir, "launcher").apply {
            writeText("#!/bin/sh\necho \"\$2 \$3\" > '$ports.tmp' && mv '$ports.tmp' '$ports'\nexec sleep 30\n")
            setExecutable(true)
        }
        System.setProperty("jpackage.app-path", launcher.path)
        try {
            val gc = IsolatedGroupCallController(ApiClient("http://127.0.0.1:9", "tok"), "me")
            val ended = CountDownLatch(1)
            gc.onTerminated = { ended.countDown() }
            gc.joinAdhoc(
                AdhocCallInfoDTO("a1", roomName = "room-a1", token = "jwt", lkUrl = "ws://127.0.0.1:7880",
                    participants = listOf("me", "bob"), initiatorId = "bob"),
            )
            val (p, f) = waitFor { ports.takeIf { it.exists() }?.readText()?.trim()?.split(" ") }
            Socket(loopback, p.toInt()).use { sock ->
                Socket(loopback, f.toInt()).use { frames ->
                    sock.soTimeout = 10_000
                    val r = sock.getInputStream().bufferedReader()
                    val w = sock.getOutputStream().writer()
                    assertEquals(
                        GcCommand(cmd = "connect", url = "ws://127.0.0.1:7880", token = "jwt", isVideo = false),
                        GroupCallIpc.readLine<GcCommand>(r),
                    )
                    GroupCallIpc.writeLine(w, GcEvent("ready"))
                    GroupCallIpc.writeLine(w, GcEvent("state", value = "active"))
                    GroupCallIpc.writeLine(w, GcEvent("participants", participants = listOf(
                        GcParticipant("me#d1", "me", isLocal = true, coupe = true, mainLevee = true),
                        GcParticipant("bob#d1", "Bob", isSpeaking = true),
                    )))
                    GroupCallIpc.writeFrame(DataOutputStream(frames.getOutputStream()), "bob#d1", 2, 1, 0,
                        GroupCallIpc.FMT_BGRA, ByteArray(8) { 0x7f })
                    waitFor { gc.videoFrames.value["bob#d1"]?.takeIf { gc.maMainLevee.value } }
                    val active = gc.state.value as GroupCallState.Active
                    assertEquals(listOf("me#d1" to true, "bob#d1" to false), active.participants.map { it.identity to it.coupe })
                    assertTrue(gc.coupeParModerateur.value)
                    assertFalse(gc.isMicEnabled.value)
                    // Lifting my own moderator mute clears the attribute, then turns the mic on.
                    gc.toggleMic()
                    assertEquals(GcCommand(cmd = "setAttributes", attributes = mapOf("omniia.coupe" to "")), GroupCallIpc.readLine<GcCommand>(r))
                    assertEquals(GcCommand(cmd = "setMic", on = true), GroupCallIpc.readLine<GcCommand>(r))
                    gc.leave()
                    assertEquals(GcCommand(cmd = "disconnect"), GroupCallIpc.readLine<GcCommand>(r))
                    assertTrue(ended.await(10, TimeUnit.SECONDS))
                }
            }
            assertEquals(GroupCallState.Idle, gc.state.value)
            // The next call starts without this one's moderation flags.
            assertFalse(gc.maMainLevee.value)
            assertNull(gc.initiatorId.value)
        } finally {
            System.clearProperty("jpackage.app-path")
        }
    }

    private fun <T : Any> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            get()?.let { return it }
            Thread.sleep(20)
        }
        error("timeout")
    }
}
