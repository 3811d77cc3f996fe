/*
 * Encrypts a file under a fresh random AES-256 key and 12-byte IV by streaming it through a
 * CipherOutputStream, then returns the key and IV Base64-encoded so the caller can store them.
 * Decrypt takes those strings back and pushes the ciphertext through the cipher in 256 KB chunks.
 * The two methods share only the constants, and either one overwrites its output file.
 */
package com.cyvofen.govchat.desktop.chat

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM streaming encrypt/decrypt. Never loads the whole file in memory. */
object FileCrypto {

    private const val AES_MODE = "AES/GCM/NoPadding"
    private const val KEY_SIZE_BYTES = 32
    private const val IV_SIZE_BYTES = 12
    private const val TAG_BIT_LENGTH = 128
    private const val BUFFER_SIZE = 256 * 1024 // 256 KB

    /**
     * Both values are standard Base64, the form decrypt decodes, and without them the encrypted
     * file cannot be read back.
     */
    data class Keys(val keyB64: String, val ivB64: String)

    fun encrypt(input: File, output: File): Keys {
        /**
         * Each call draws a new key and IV, so no key and nonce pair repeats across files.
         */
        val keyBytes = ByteArray(KEY_SIZE_BYTES).also { SecureRandom().nextBytes(it) }
        val ivBytes = ByteArray(IV_SIZE_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(AES_MODE).apply {
            init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(keyBytes, "AES"),
                GCMParameterSpec(TAG_BIT_LENGTH, ivBytes),
            )
        }
        /**
         * Closing the cipher stream runs doFinal, which appends the 16-byte tag, so the output is
         * the input length plus 16 bytes.
         */
        BufferedInputStream(input.inputStream()).use { fin ->
            CipherOutputStream(BufferedOutputStream(output.outputStream()), cipher).use { fout ->
                fin.copyTo(fout, BUFFER_SIZE)
            }
        }
        val enc = Base64.getEncoder()
        return Keys(enc.encodeToString(keyBytes), enc.encodeToString(ivBytes))
    }

    fun decrypt(encrypted: File, output: File, keyB64: String, ivB64: String) {
        val dec = Base64.getDecoder()
        val cipher = Cipher.getInstance(AES_MODE).apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(dec.decode(keyB64), "AES"),
                GCMParameterSpec(TAG_BIT_LENGTH, dec.decode(ivB64)),
            )
        }
        BufferedInputStream(encrypted.inputStream(), BUFFER_SIZE).use { fin ->
            BufferedOutputStream(output.outputStream(), BUFFER_SIZE).use { fout ->
                val buffer = ByteArray(BUFFER_SIZE)
                // getOutputSize sizes this buffer for a full chunk, so update never overflows it.
                val outBuffer = ByteArray(cipher.getOutputSize(BUFFER_SIZE))
                var n: Int
                while (fin.read(buffer).also { n = it } != -1) {
                    val u = cipher.update(buffer, 0, n, outBuffer)
                    if (u > 0) fout.write(outBuffer, 0, u)
                }
                // The tag is checked only here, against everything read, and a wrong key, a wrong
                // IV or an altered file throws.
                try {
                    val final = cipher.doFinal()
                    if (final.isNotEmpty()) fout.write(final)
                } catch (t: Throwable) {
                    // Finalisation failed (e.g. GCM tag mismatch): close the output
                    // and delete the partial plaintext file before rethrowing.
                    fout.close()
                    if (output.exists()) output.delete()
                    throw t
                }
            }
        }
    }
}
