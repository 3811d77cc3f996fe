// STAND-IN FOR THE PHONE'S PART OF LINKING (the user's mobile app, the account's primary device),
// which cannot be had here. A plain program, not the phone app: it creates an account on the server
// (stand-in) with an identity key pair made by libsignal, reads the desktop's QR (the link URL, or a
// PNG screenshot of the QR), gets a linking token and sends the desktop the sealed ProvisionMessage,
// in the format that ProvisioningCipherDecrypt opens (its KDoc gives the layout).
//
// Run it:  mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dmain.class=stubs.phone.PhoneKt
//            -Dexec.args="http://127.0.0.1:8088 '<link url or qr.png>' [pseudonym]"
// It prints the account's user id.
package stubs.phone

import com.cyvofen.govchat.data.remote.model.AuthResponse
import com.cyvofen.govchat.data.remote.model.ProvisionMessage
import com.cyvofen.govchat.data.remote.model.ProvisioningCiphertextRequest
import com.cyvofen.govchat.data.remote.model.ProvisioningCodeResponse
import com.cyvofen.govchat.data.remote.model.PublicKeysBundle
import com.cyvofen.govchat.data.remote.model.RegisterRequest
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kdf.HKDF
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType

/** One phone: [register] makes its account (device 1), [provision] links the desktop whose QR it reads. */
class Phone(private val serverBaseUrl: String, val pseudonym: String = "phone-" + UUID.randomUUID().toString().take(8)) {
    var identity: IdentityKeyPair = IdentityKeyPair.generate()
        private set
    private val passwordHash = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
    lateinit var userId: String
        private set
    private lateinit var token: String
    private val http = HttpClient.newHttpClient()
    private val gson = Gson()
    private val random = SecureRandom()
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    /** Creates the account; its keys (identity, signed and Kyber prekeys) go up with it, so senders reach device 1 too. */
    fun register(): String {
        val signed = ECKeyPair.generate()
        val kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val bundle = PublicKeysBundle(
            registrationId = random.nextInt(16380) + 1, deviceId = 1, preKeyId = 0, preKeyPublic = "",
            signedPreKeyId = 1, signedPreKeyPublic = b64(signed.publicKey.serialize()),
            signedPreKeySignature = b64(identity.privateKey.calculateSignature(signed.publicKey.serialize())),
            identityKey = b64(identity.publicKey.serialize()),
            kyberPreKeyId = 1, kyberPreKeyPublic = b64(kyber.publicKey.serialize()),
            kyberPreKeySignature = b64(identity.privateKey.calculateSignature(kyber.publicKey.serialize())),
        )
        val r = call("POST", "/v1/auth/register", RegisterRequest(pseudonym, passwordHash, bundle, "phone"), auth = false)
        val auth = gson.fromJson(r.body(), AuthResponse::class.java)
        userId = auth.userId
        token = auth.token
        return userId
    }

    /** The app reinstalled: the same account registers again with a new identity key (its linked devices are dropped). */
    fun reinstall(): String {
        identity = IdentityKeyPair.generate()
        return register()
    }

    /** A fresh linking token for this account (works once). */
    fun linkingToken(): String =
        gson.fromJson(call("GET", "/v1/devices/provisioning/code", null).body(), ProvisioningCodeResponse::class.java).linkingToken

    /** Seals the ProvisionMessage carrying [linkingToken] to the QR's pub_key and posts it for the QR's uuid; returns the HTTP status. */
    fun provision(qrUrl: String, linkingToken: String = linkingToken()): Int {
        val q = URI(qrUrl).rawQuery.split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
        }
        val desktopPub = ECPublicKey(Base64.getUrlDecoder().decode(q.getValue("pub_key")))
        val msg = ProvisionMessage(
            userId = userId,
            identityKeyPublic = b64(identity.publicKey.serialize()),
            identityKeyPrivate = b64(identity.privateKey.serialize()),
            linkingToken = linkingToken,
            userAgent = "phone-stand-in",
            deviceNameSuggested = q["device_name"].orEmpty(),
            provisioningTimestamp = System.currentTimeMillis(),
        )
        val envelope = sealProvisionMessage(gson.toJson(msg).toByteArray(Charsets.UTF_8), desktopPub)
        return call("PUT", "/v1/provisioning/${q.getValue("uuid")}", ProvisioningCiphertextRequest(b64(envelope)), ok = 200..202).statusCode()
    }

    private fun call(method: String, path: String, body: Any?, auth: Boolean = true, ok: IntRange = 200..200): HttpResponse<String> {
        val b = HttpRequest.newBuilder(URI("$serverBaseUrl$path")).header("Content-Type", "application/json")
        if (auth) b.header("Authorization", "Bearer $token")
        b.method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
        val r = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        check(r.statusCode() in ok) { "$method $path: HTTP ${r.statusCode()} ${r.body()}" }
        return r
    }
}

/** Seals [plaintext] to the desktop's ephemeral key, in the envelope format that ProvisioningCipherDecrypt opens. */
fun sealProvisionMessage(plaintext: ByteArray, desktopPub: ECPublicKey): ByteArray {
    val eph = ECKeyPair.generate()
    val key = HKDF.deriveSecrets(eph.privateKey.calculateAgreement(desktopPub), "OmniiaSec Provisioning Message".toByteArray(), 32)
    val header = byteArrayOf(0x01) + eph.publicKey.serialize()
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    c.updateAAD(header)
    return header + nonce + c.doFinal(plaintext)
}

/** The link URL from a PNG of the QR (a screenshot of the link screen will do). */
fun readQr(png: File): String {
    val img = ImageIO.read(png) ?: error("not an image: $png")
    val pixels = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
    val source = RGBLuminanceSource(img.width, img.height, pixels)
    val hints = mapOf(DecodeHintType.TRY_HARDER to true)
    // The logo in the QR's middle defeats the local binarizer on some screenshots: try the global one.
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text }
        .getOrElse { QRCodeReader().decode(BinaryBitmap(GlobalHistogramBinarizer(source)), hints).text }
}

/** `main(serverBaseUrl, linkUrlOrPng [pseudonym])`: creates the account, links the desktop, prints the user id. */
fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: <server base url> <link url or qr.png> [pseudonym]" }
    val qr = if (args[1].contains("://")) args[1] else readQr(File(args[1]))
    val phone = if (args.size > 2) Phone(args[0], args[2]) else Phone(args[0])
    val userId = phone.register()
    phone.provision(qr)
    println("Phone stand-in: account \"${phone.pseudonym}\" created, ProvisionMessage sent to the desktop.")
    println(userId)
}
