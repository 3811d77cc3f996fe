package com.cyvofen.govchat.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import com.cyvofen.govchat.desktop.i18n.S

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * OS-level notifications.
 *
 * Native Linux notifications (libnotify): `notify-send` with a single
 * replace slot, so a burst of messages updates ONE notification
 * ("You have N secure messages") instead of one toast per message. Messages
 * never render content — the text names the count, not who
 * wrote or what they said.
 *
 * Without `notify-send`, or when it fails, falls back to Compose's
 * [TrayState.sendNotification].
 */
object DesktopNotifier {
    private const val APP = "omniiaSec"

    // Single replaceable id: every message notification overwrites this one,
    // so a busy group shows one live "N secure messages" counter.
    private const val MSG_REPLACE_ID = 4242

    private val isLinux = (System.getProperty("os.name") ?: "")
        .lowercase().contains("linux")

    /**
     * Lazy so the which probe runs on first notification, never on non-Linux.
     */
    private val hasNotifySend by lazy { isLinux && commandExists("notify-send") }
    private val iconPath by lazy { extractIcon() }
    private val pendingMessages = AtomicInteger(0)

    /** A message arrived: bump the single replaceable counter. */
    fun notifyMessage(trayState: TrayState) {
        // Counter grows until clearMessages; the fifth message without a clear reads five.
        val n = pendingMessages.incrementAndGet()
        val summary = S.notif_secure_messages(n)
        // Normal urgency. Counter text never carries sender names, chat names,
        // or message content.
        val ok = hasNotifySend && sendNative(summary, urgent = false, replaceId = MSG_REPLACE_ID)
        // Native send failing or unavailable falls back to the tray toast, which does not replace
        // earlier ones.
        if (!ok) {
            runCatching {
                trayState.sendNotification(Notification(APP, summary, Notification.Type.Info))
            }
        }
    }

    /** Resets the message counter. */
    fun clearMessages() {
        pendingMessages.set(0)
    }

    private fun sendNative(summary: String, urgent: Boolean, replaceId: Int?): Boolean = runCatching {
        val cmd = mutableListOf(
            "notify-send",
            "-a", APP,
            "-u", if (urgent) "critical" else "normal",
        )
        if (replaceId != null) cmd += listOf("-r", replaceId.toString())
        iconPath?.let { cmd += listOf("-i", it) }
        cmd += summary
        // Started without waiting, so true means only the process launched, not that it was shown.
        ProcessBuilder(cmd).start()
        true
    }.getOrDefault(false)

    private fun commandExists(cmd: String): Boolean = runCatching {
        // Blocks until which exits; called once through the lazy.
        ProcessBuilder("which", cmd).start().waitFor() == 0
    }.getOrDefault(false)

    private fun extractIcon(): String? = runCatching {
        val stream = DesktopNotifier::class.java.getResourceAsStream("/ic_qr_logo.png")
            ?: return null
        val bytes = stream.use { it.readBytes() }
        val f = File(System.getProperty("java.io.tmpdir"), "omniiasec-notif.png")
        // Rewrites only when missing or the size differs, so repeated runs reuse the temp file; a
        // same-size change is not detected.
        if (!f.exists() || f.length().toInt() != bytes.size) f.writeBytes(bytes)
        f.absolutePath
    }.getOrNull()
}
