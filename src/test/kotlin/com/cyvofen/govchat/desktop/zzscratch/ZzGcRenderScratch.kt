package com.cyvofen.govchat.desktop.zzscratch

// TEMPORARY scratch render (gcall helper) — to be deleted.
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.unit.Density
import com.cyvofen.govchat.desktop.IncomingGroupCallPopup
import com.cyvofen.govchat.desktop.call.group.GroupCallState
import com.cyvofen.govchat.desktop.call.group.ParticipantUi
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.startServer
import com.cyvofen.govchat.desktop.ui.AddCallParticipantsDialog
import com.cyvofen.govchat.desktop.ui.DialogueModeration
import com.cyvofen.govchat.desktop.ui.DialogueModerationHost
import com.cyvofen.govchat.desktop.ui.Feuille
import com.cyvofen.govchat.desktop.ui.GroupCallPane
import com.cyvofen.govchat.desktop.ui.ModerationUi
import com.cyvofen.govchat.desktop.ui.theme.DesktopTheme
import java.io.File
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ZzGcRenderScratch {
    @TempDir lateinit var tmp: File

    private fun render(name: String, w: Int, h: Int, content: @Composable () -> Unit) {
        val scene = ImageComposeScene(w, h, Density(1f)) { DesktopTheme(content) }
        scene.render(0)
        val img = scene.render(500_000_000)
        File("/tmp/gc-render-$name.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
    }

    @Test
    fun render() {
        val server = startServer()
        val d = linkDesktop(server.baseUrl, File(tmp, "a"))
        val gc = d.controller.groupCallController
        val bmp = Bitmap().apply { allocPixels(ImageInfo.makeN32Premul(320, 240)); erase(0xFF3366AA.toInt()) }
        val frames = mapOf("alice" to Image.makeFromBitmap(bmp).toComposeImageBitmap())
        val ps = listOf(
            ParticipantUi("me", "", true, isSpeaking = true),
            ParticipantUi("alice", "Alice", false, coupe = true),
            ParticipantUi("bob", "Bob", false, mainLevee = true),
        )
        val st = GroupCallState.Active("g1", 0, true, ps)
        render("active", 920, 640) {
            GroupCallPane(d.controller, "Équipe", gc, st, frames, micOn = false, camOn = true, estModerateur = true, estProprietaire = true,
                initiatorId = "bob", initiateurRetiree = false, coupeParModerateur = true, maMainLevee = true)
        }
        render("joining", 920, 640) {
            GroupCallPane(d.controller, "Équipe", gc, GroupCallState.Joining("g1"), emptyMap(), true, false, false, false, null, false, false, false)
        }
        render("failed", 920, 640) {
            GroupCallPane(d.controller, "Équipe", gc, GroupCallState.Failed(""), emptyMap(), true, false, false, false, null, false, false, false)
        }
        val mod = ModerationUi(estModerateur = true, peutModererSur = { it != "x" })
        render("couper", 920, 640) { DialogueModerationHost(DialogueModeration.Sheet(Feuille.COUPER), ps, mod) {} }
        render("parole", 920, 640) { DialogueModerationHost(DialogueModeration.Sheet(Feuille.PAROLE), ps, mod) {} }
        render("add", 920, 640) { AddCallParticipantsDialog(d.controller, emptySet()) {} }
        render("incoming", 380, 132) { IncomingGroupCallPopup("Équipe", GroupCallState.Incoming("g1", true), d.controller) }
        d.close()
        server.stop()
    }
}

private fun Image.toComposeImageBitmap() = Bitmap.makeFromImage(this).asComposeImageBitmap()
