package com.cyvofen.govchat.desktop.call

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Convertit les frames I420 d'une piste WebRTC en ImageBitmap via un
 * Skia.Bitmap (BGRA_8888) pour affichage Compose.
 */
class VideoTrackRenderer(
    private val track: VideoTrack,
    private val onFrame: (Frame) -> Unit,
) : VideoTrackSink {

    /**
     * `rotationDegrees` est l'angle de rotation de la frame, à appliquer à
     * l'affichage côté UI.
     */
    data class Frame(val bitmap: ImageBitmap, val rotationDegrees: Int)

    // Buffer RGBA réutilisé d'un frame à l'autre.
    private var rgba = ByteArray(0)

    init {
        track.addSink(this)
    }

    override fun onVideoFrame(videoFrame: VideoFrame) {
        try {
            val buffer = videoFrame.buffer
            val w = buffer.width
            val h = buffer.height
            // Frames with zero or negative size are dropped before any buffer is sized.
            if (w <= 0 || h <= 0) return

            // Four bytes per pixel; a 640x480 frame needs 1,228,800 bytes.
            val needed = w * h * 4
            // The buffer is only reallocated when the frame size changes, so steady video reuses
            // one array.
            if (rgba.size != needed) rgba = ByteArray(needed)

            VideoBufferConverter.convertFromI420(buffer, rgba, FOURCC)

            val info = ImageInfo(w, h, COLOR_TYPE, ColorAlphaType.UNPREMUL)
            val bmp = Bitmap()
            // Row stride is w * 4, matching the packed layout the converter wrote.
            bmp.installPixels(info, rgba, w * 4)
            bmp.setImmutable()
            // The rotation is passed along, not applied, so the UI must rotate the bitmap itself.
            onFrame(Frame(bmp.asComposeImageBitmap(), videoFrame.rotation))
        } catch (e: Exception) {
            // La frame est ignorée si la conversion échoue.
        } finally {
            // webrtc-java remet au sink une copie I420 déjà retenue : la libérer, sinon chaque frame fuit.
            videoFrame.release()
        }
    }

    fun dispose() {
        // Failures while removing the sink are swallowed, so dispose never throws.
        runCatching { track.removeSink(this) }
    }

    private companion object {
        // `FourCC.ARGB` de libwebrtc correspond en mémoire au layout
        // BGRA_8888 de Skia ; les deux sont alignés pour ne rien inverser.
        private val FOURCC = FourCC.ARGB
        /**
         * Must stay paired with FOURCC; changing one alone swaps the red and blue channels.
         */
        private val COLOR_TYPE = ColorType.BGRA_8888
    }
}
