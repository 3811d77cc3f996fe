/*
 * Round-trips a file larger than one buffer through FileCrypto. encrypt writes the ciphertext and
 * returns a fresh key and IV as Base64, and decrypt needs both of them to write the plaintext
 * back.
 */
package com.cyvofen.govchat.desktop.chat

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Base64
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse

class FileCryptoTest {
    @TempDir lateinit var dir: File

    @Test
    fun `a file encrypted then decrypted comes back unchanged, and a wrong key fails`() {
        val clair = Random.nextBytes(600_000) // more than the 256 KB buffer
        val src = File(dir, "a.bin").apply { writeBytes(clair) }
        val enc = File(dir, "a.enc")
        val keys = FileCrypto.encrypt(src, enc)
        val out = File(dir, "a.out")
        FileCrypto.decrypt(enc, out, keys.keyB64, keys.ivB64)
        assertContentEquals(clair, out.readBytes())

        // With a random 32-byte key and the correct IV, decryption must throw instead of writing
        // altered output.
        val autreCle = Base64.getEncoder().encodeToString(Random.nextBytes(32))
        val bad = File(dir, "bad.out")
        assertFails { FileCrypto.decrypt(enc, bad, autreCle, keys.ivB64) }
        assertFalse(bad.exists()) // no partial plaintext left behind
    }
}
