/*
 * Runs two linked desktops against a local test server and checks file, view-once and voice-note
 * exchange from end to end. twoDesktops links both desktops, makes them contacts and opens each
 * one's thread with the other before the test body runs, and it always closes both afterwards.
 * received polls the receiver's open thread until an incoming attachment with the given filename
 * appears. load asks the controller to decrypt that attachment and waits for the file its callback
 * delivers. The voice test also drives the machine's real audio lines, so it needs both a capture
 * device and a playback device.
 */
package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.cyvofen.govchat.desktop.testkit.Desktop
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.makeContacts
import com.cyvofen.govchat.desktop.testkit.startServer
import com.cyvofen.govchat.desktop.testkit.waitUntil
import com.cyvofen.govchat.desktop.testkit.withHome
import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Attachments, transfer-lock, view-once, gallery and voice notes between two linked accounts. */
class AttachmentsTest {
    @TempDir lateinit var tmp: File
    /**
     * Under JUnit's default per-method lifecycle, each test gets a new instance and therefore its
     * own server, which stop() shuts down after the test.
     */
    private val server = startServer()
    private val url = server.baseUrl

    @AfterEach fun stop() = server.stop()

    /** Two contacts, each with the other's conversation open; the attachment cache under [tmp]. */
    private fun <T> twoDesktops(block: (Desktop, Desktop) -> T): T = withHome(tmp) {
        // Both homes sit under the same tmp folder. This is why the first test has to clear b's
        // cache before loading.
        val a = linkDesktop(url, File(tmp, "a"))
        val b = linkDesktop(url, File(tmp, "b"))
        try {
            makeContacts(a, b)
            a.controller.openConversation(b.userId)
            b.controller.openConversation(a.userId)
            block(a, b)
        } finally {
            // The close runs in finally, so a failed assertion in block still releases both
            // desktops before the server is stopped.
            a.close(); b.close()
        }
    }

    /** The attachment of the first incoming message of [d]'s open thread named [name], once it has arrived. */
    private fun received(d: Desktop, name: String): Pair<MessageStore.StoredMessage, FileAttachment> {
        var found: Pair<MessageStore.StoredMessage, FileAttachment>? = null
        waitUntil(name) {
            // This is re-evaluated on each poll. Only incoming messages whose content parses as an
            // attachment with exactly this filename count, and content that does not parse gives
            // null and is skipped.
            found = d.controller.activeMessages.value.filter { !it.outgoing }
                .firstNotNullOfOrNull { m -> parseAttachment(m.content)?.takeIf { it.filename == name }?.let { m to it } }
            found != null
        }
        return found!!
    }

    private fun load(d: Desktop, att: FileAttachment): File {
        // The callback may run on another thread, so the result goes through an AtomicReference
        // that the wait below polls until it is set.
        val file = AtomicReference<File>()
        d.controller.loadAttachment(att) { file.set(it) }
        waitUntil("the decrypted ${att.filename}") { file.get() != null }
        return file.get()
    }

    @Test
    fun `a protected file goes both ways, opens to the same bytes, and the gallery lists newest first`() = twoDesktops { a, b ->
        val bytes = Random.nextBytes(70_000)
        val sent = File(tmp, "rapport.pdf").apply { writeBytes(bytes) }
        // The lock is set as the default for the conversation with b before sending, so both the
        // outgoing copy and the received copy carry transferLocked.
        a.controller.setTransferLockedDefault(b.userId, true)
        a.controller.sendFile(sent)
        val (msg, att) = received(b, "rapport.pdf")
        // The cache is shared by both desktops here: emptied, so b really downloads.
        b.controller.clearDownloadedFiles()
        assertContentEquals(bytes, load(b, att).readBytes())
        assertTrue(msg.transferLocked)
        assertTrue(a.controller.activeMessages.value.single { it.outgoing }.transferLocked)

        b.controller.sendFile(File(tmp, "reponse.pdf").apply { writeText("ok") })
        received(a, "reponse.pdf")
        // The gallery of a's thread with b includes files in both directions, newest first.
        // reponse.pdf was sent after rapport.pdf, so it comes first.
        assertEquals(listOf("reponse.pdf", "rapport.pdf"), a.controller.mediaGalleryFor(b.userId).documents.map { it.attachment.filename })
    }

    @Test
    fun `a view-once image is opened once`() = twoDesktops { a, b ->
        a.controller.setViewOnceDefault(b.userId, true)
        a.controller.sendFile(File(tmp, "photo.png").apply { writeBytes(Random.nextBytes(500)) })
        val (msg, att) = received(b, "photo.png")
        // The message arrives flagged view-once but not yet opened. The flag changes through
        // markViewOnceOpened, called after the load.
        assertTrue(msg.viewOnce && !msg.viewOnceOpened)
        load(b, att)
        b.controller.markViewOnceOpened(msg.messageId, a.userId)
        assertTrue(b.controller.activeMessages.value.single { it.messageId == msg.messageId }.viewOnceOpened)
    }

    @Test
    fun `a voice note recorded from the microphone is sent, received and played`() = twoDesktops { a, b ->
        assertTrue(DesktopVoiceRecorder.start(), "no microphone")
        a.controller.onRecordingVoice(true)
        // Typing is compared by equality: the indicator must name a's user id with recording set
        // to true.
        waitUntil("the recording indicator") { b.controller.typing.value == ChatController.Typing(a.userId, recording = true) }
        speakIntoNullSink(1_200)
        val rec = DesktopVoiceRecorder.stopAndGet()!!
        a.controller.onRecordingVoice(false)
        waitUntil("the indicator cleared") { b.controller.typing.value == null }
        a.controller.sendVoice(rec)

        val (msg, att) = received(b, rec.file.name)
        // The waveform must have exactly 50 values. The 1,200 ms tone must give a duration of at
        // least 1.
        assertEquals(50, att.waveform?.size)
        assertTrue(att.duration >= 1)
        // This decrypted file is kept so playback can be restarted directly through
        // DesktopVoicePlayer below.
        val again = load(b, att)
        b.controller.toggleVoice(att, msg.messageId)
        // Playback counts as started once the shared player state names this message and its
        // position has moved past 0.
        waitUntil("playback") { DesktopVoicePlayer.state.value.let { it.messageId == msg.messageId && it.positionMs > 0 } }

        // Played again from the start while it plays: the new track keeps the state once the old one has ended.
        DesktopVoicePlayer.start(msg.messageId, again, att.duration)
        // The sleep gives the first track time to end, so the check below sees the state still
        // held by the restarted track.
        Thread.sleep(300)
        assertEquals(msg.messageId, DesktopVoicePlayer.state.value.messageId)
        // Paused (its last write played out), then stopped: the stop does not wait out the track's end.
        b.controller.toggleVoice(att, msg.messageId)
        Thread.sleep(1_000)
        val stoppedAt = System.currentTimeMillis()
        DesktopVoicePlayer.stop()
        // The stop must return in under 800 ms, even though the track was left paused.
        assertTrue(System.currentTimeMillis() - stoppedAt < 800, "the stop waited for the paused track")
    }

    /**
     * The null sink's monitor is this machine's microphone, and it only delivers sound at its pace
     * while something plays: a tone on the default speaker stands for the user speaking.
     */
    private fun speakIntoNullSink(ms: Int) {
        // The format is 44.1 kHz, 16-bit, mono, signed and little-endian, which matches the byte
        // layout written below.
        val format = AudioFormat(44_100f, 16, 1, true, false)
        // There are 2 bytes per sample. For 1,200 ms that is 44,100 × 2 × 1,200 / 1,000 = 105,840
        // bytes, or 52,920 samples.
        val tone = ByteArray(44_100 * 2 * ms / 1000).also { b ->
            for (i in 0 until b.size / 2) {
                // This is a 440 Hz sine with peak 8,000, well inside the 16-bit range, so the
                // value never overflows the two bytes.
                val s = (8_000 * sin(2 * PI * 440 * i / 44_100)).toInt()
                // The low byte is written first and the high byte second, which is the
                // little-endian order declared in format.
                b[2 * i] = s.toByte(); b[2 * i + 1] = (s shr 8).toByte()
            }
        }
        // drain blocks until the whole tone has played, so the call returns only after about ms
        // milliseconds of sound.
        AudioSystem.getSourceDataLine(format).run { open(format); start(); write(tone, 0, tone.size); drain(); close() }
    }
}
