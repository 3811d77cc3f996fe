package com.cyvofen.govchat.desktop.provisioning

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * Utility for encoding strings into QR code images.
 */
object QrEncoder {

    /**
     * Loaded once on first use; a missing resource or an unreadable image yields null, and encode
     * then skips the logo instead of failing.
     */
    private val logoImage: BufferedImage? by lazy {
        runCatching {
            QrEncoder::class.java.getResourceAsStream("/ic_qr_logo.png")?.let { ImageIO.read(it) }
        }.getOrNull()
    }

    /**
     * Encodes a string into a QR code [ImageBitmap].
     * @param payload The string to encode.
     * @param sizePx The width and height of the resulting image.
     * @param withLogo Whether to overlay the logo in the center.
     * @return An [ImageBitmap] containing the QR code.
     */
    fun encode(payload: String, sizePx: Int = 512, withLogo: Boolean = true): ImageBitmap {
        val hints = mapOf(
            // Error correction level H (High) allows for up to 30% damage or obscuration by logo
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        
        // ZXing scales the matrix up to at least sizePx, so indexing it over 0 until sizePx stays
        // in range.
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val image = BufferedImage(sizePx, sizePx, BufferedImage.TYPE_INT_ARGB)
        
        for (x in 0 until sizePx) {
            for (y in 0 until sizePx) {
                // Set QR code modules (0xFF000000 = black, 0xFFFFFFFF = white)
                image.setRGB(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }

        // The 20% logo covers about 4% of the area, which level H correction is meant to tolerate;
        // lowering the level could make the code unreadable.
        if (withLogo) {
            logoImage?.let { logo ->
                // Scale logo to 20% of the QR size
                val logoSize = (sizePx * 0.2).toInt()
                val g = image.createGraphics()
                
                // Enable high-quality rendering for the logo
                g.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC
                )
                
                // Overlay logo in center
                g.drawImage(
                    logo,
                    (sizePx - logoSize) / 2,
                    (sizePx - logoSize) / 2,
                    logoSize,
                    logoSize,
                    null
                )
                // Releases the graphics context; the pixels are already written to image.
                g.dispose()
            }
        }

        return image.toComposeImageBitmap()
    }
}
