package com.cyvofen.govchat.desktop.security

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Component
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Anti-capture / anti-partage d'écran.
 *
 * Windows : `SetWindowDisplayAffinity(WDA_EXCLUDEFROMCAPTURE)` demande au compositeur
 * d'EXCLURE la fenêtre du flux capturé — elle reste visible à l'écran physique mais
 * n'apparaît pas dans la capture d'écran ni dans le partage. Repli `WDA_MONITOR`.
 *
 * Hors Windows, aucune protection n'est appliquée.
 */
object ScreenCaptureGuard {

    /**
     * Checked once at load; any os.name starting with "Windows", in any case, counts.
     */
    private val isWindows = System.getProperty("os.name", "").startsWith("Windows", ignoreCase = true)

    /** Protège [window] si la plateforme le permet. Sans effet (mais sans erreur) sinon. */
    fun protect(window: Window) {
        if (!isWindows) return // hors Windows : rien
        // A window that is not displayable has no native handle yet, so the affinity is applied on
        // its first open.
        if (window.isDisplayable) applyWindows(window)
        else window.addWindowListener(object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent) {
                // The listener removes itself so the affinity is set only once, even if the window
                // is later reopened.
                window.removeWindowListener(this)
                applyWindows(window)
            }
        })
    }

    private fun applyWindows(window: Window) {
        // Any failure, such as loading user32 or getting the handle, is logged and never thrown to
        // the caller.
        runCatching {
            val hwnd = Pointer.createConstant(Native.getComponentID(window))
            // WDA_MONITOR is tried only when the exclusion call returns false.
            val ok = user32.SetWindowDisplayAffinity(hwnd, WDA_EXCLUDEFROMCAPTURE) ||
                user32.SetWindowDisplayAffinity(hwnd, WDA_MONITOR)
            if (!ok) System.err.println("SetWindowDisplayAffinity refusé — fenêtre non protégée contre la capture")
        }.onFailure { e -> System.err.println("Anti-capture Windows en échec : ${e.message}") }
    }

    // ── Liaison JNA vers user32 (chargée à la demande) ──
    private const val WDA_MONITOR = 0x00000001
    private const val WDA_EXCLUDEFROMCAPTURE = 0x00000011

    private interface User32 : Library {
        fun SetWindowDisplayAffinity(hWnd: Pointer, dwAffinity: Int): Boolean
    }

    /**
     * Lazy, so user32 is never loaded when isWindows is false.
     */
    private val user32: User32 by lazy { Native.load("user32", User32::class.java) }
}
