package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.MediaApi
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.concurrent.thread

/**
 * Cycle de vie des pièces jointes chiffrées, avec **cache disque** et téléchargement
 * **en arrière-plan** :
 *
 *  - [encryptAndUpload] (upload à l'envoi) chiffre **côté client** puis pousse le
 *    fichier chiffré sur le serveur ; le `.enc` local est **conservé** sous le `fileId`
 *    retourné.
 *  - [prefetch] (à la réception) précharge silencieusement le `.enc` **chiffré** dans
 *    `~/.omniiasec/files/<fileId>.enc` ; le clair n'est produit qu'à l'ouverture.
 *  - [open]/[load]/[exportTo] s'appuient sur ce cache : si le `.enc` est déjà là, aucun
 *    re-téléchargement ; sinon il est récupéré à la demande, puis déchiffré.
 */
class AttachmentService(private val mediaApi: MediaApi) {

    /** Répertoire de cache des `.enc` : `~/.omniiasec/files/`, persiste entre redémarrages. */
    private fun filesDir(): File = File(System.getProperty("user.home"), ".omniiasec/files")

    /** Fichier `.enc` du cache pour [fileId], ou `null` s'il sortirait de [dir]. */
    private fun encFile(dir: File, fileId: String): File? = runCatching {
        // Both paths are canonicalised before comparison, so a fileId containing ".." or
        // separators cannot point outside the cache. The base directory itself is also rejected.
        val base = dir.canonicalFile
        File(base, "$fileId.enc").canonicalFile
            .takeIf { it != base && it.toPath().startsWith(base.toPath()) }
    }.getOrNull()

    /**
     * Chiffre [file] côté client, l'upload, et **conserve** le `.enc` en cache local sous
     * le `fileId` serveur. Retourne la [FileAttachment] (clé B64 + fileId), ou `null`.
     * Le temp d'upload est supprimé quoi qu'il arrive.
     *
     * [onProgress] (fraction 0..1, phase localisée) permet à l'UI d'afficher la
     * préparation (chiffrement) puis l'envoi (upload).
     */
    fun encryptAndUpload(
        file: File,
        onProgress: ((Float, String) -> Unit)? = null,
    ): FileAttachment? {
        // The temp file is created before the try block so the finally clause can always delete
        // it.
        val tempEnc = File.createTempFile("omniia_enc_", ".bin")
        return try {
            onProgress?.invoke(0f, S.transfer_phase_encrypting)
            val keys = FileCrypto.encrypt(file, tempEnc)
            // A null fileId from upload returns null right away. The finally block still removes
            // the temp file.
            val fileId = mediaApi.upload(tempEnc) { f ->
                onProgress?.invoke(f, S.transfer_phase_uploading)
            } ?: return null
            // A failure to copy into the cache is ignored. The upload already succeeded, so the
            // attachment is still returned and the file is fetched again later on demand.
            runCatching {
                val dir = filesDir().apply { mkdirs() }
                encFile(dir, fileId)?.let { tempEnc.copyTo(it, overwrite = true) }
            }
            // Probing may fail or return null; typeMimeDe then falls back on the file name alone.
            val probed = runCatching { Files.probeContentType(file.toPath()) }.getOrNull()
            // size is the length of the encrypted file, not the original plaintext.
            FileAttachment(
                fileId = fileId,
                key = keys.keyB64,
                iv = keys.ivB64,
                filename = file.name,
                mimeType = typeMimeDe(file.name, probed),
                size = tempEnc.length(),
            )
        } catch (t: Throwable) {
            System.err.println("encryptAndUpload failed: " + t.message)
            null
        } finally {
            // This runs after the copy into the cache, so only the temp file goes and the cached
            // .enc remains.
            tempEnc.delete()
        }
    }

    /**
     * S'assure que le `.enc` (chiffré) de la pièce jointe est présent dans le cache local,
     * le téléchargeant si besoin ; retourne le fichier ou `null` en cas d'échec.
     */
    private fun ensureEncryptedCached(
        attachment: FileAttachment,
        onProgress: ((Float, String) -> Unit)? = null,
    ): File? {
        if (attachment.fileId.isBlank()) return null
        val dir = filesDir().apply { mkdirs() }
        val enc = encFile(dir, attachment.fileId) ?: return null
        // A zero-length file counts as missing and is downloaded again.
        if (enc.isFile && enc.length() > 0L) return enc
        // The download goes to a temp file first, beside the cache so it is then renamed in one
        // step: neither a partial transfer nor a partial copy ever looks like a valid cached .enc.
        val tempEnc = File.createTempFile("omniia_dl_", ".bin", dir)
        return try {
            val ok = mediaApi.download(attachment.fileId, tempEnc) { f ->
                onProgress?.invoke(f, S.transfer_phase_downloading)
            }
            // On a failed download any existing cache entry is removed, so the next call retries.
            if (ok) {
                Files.move(tempEnc.toPath(), enc.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                enc
            } else null.also { enc.delete() }
        } catch (t: Throwable) {
            System.err.println("download attachment failed: " + t.message)
            // A failed download leaves no cache file to reuse.
            enc.delete()
            null
        } finally {
            tempEnc.delete()
        }
    }

    /**
     * Déchiffre la [attachment] (depuis son `.enc` en cache, téléchargé au besoin) vers un
     * fichier temporaire lisible, ou `null` en cas d'échec.
     */
    private fun decryptToTemp(
        attachment: FileAttachment,
        onProgress: ((Float, String) -> Unit)? = null,
    ): File? {
        val enc = ensureEncryptedCached(attachment, onProgress) ?: return null
        val ext = attachment.filename.substringAfterLast('.', "")
        // The original extension is kept so the system application chooser can pick a handler.
        // Files without an extension get ".bin".
        val temp = File.createTempFile("omniia_dec_", if (ext.isNotBlank()) ".$ext" else ".bin")
        // The decrypted plaintext stays on disk until the JVM exits, unless decryption fails
        // below.
        temp.deleteOnExit()
        return try {
            // Progress is reported as 1 before decryption starts, because decryption has no
            // fine-grained progress.
            onProgress?.invoke(1f, S.transfer_phase_decrypting)
            FileCrypto.decrypt(enc, temp, attachment.key, attachment.iv)
            temp
        } catch (t: Throwable) {
            System.err.println("decrypt attachment failed: " + t.message)
            temp.delete()
            null
        }
    }

    /**
     * Précharge en arrière-plan le `.enc` dans le cache disque si absent — **aucun** effet
     * UI, aucune erreur visible. Rend l'ouverture ultérieure quasi instantanée.
     */
    fun prefetch(attachment: FileAttachment) {
        thread(name = "prefetch-attachment") {
            // All errors are swallowed; a failed prefetch just means the file is downloaded on
            // open.
            runCatching { ensureEncryptedCached(attachment, null) }
        }
    }

    /**
     * S'assure que la pièce jointe est disponible en local (téléchargement + déchiffrement)
     * puis l'ouvre avec l'application système associée. [onProgress] reçoit
     * (fraction 0..1, phase localisée) tandis que [onDone] est appelé à la fin (succès ou échec).
     * Court-circuite sur le cache : un `.enc` déjà présent ne déclenche aucun re-téléchargement.
     * Exécuté hors du thread UI pour ne pas le bloquer.
     */
    fun open(
        attachment: FileAttachment,
        onProgress: ((Float, String) -> Unit)? = null,
        onDone: (() -> Unit)? = null,
    ) {
        thread(name = "open-attachment") {
            try {
                val file = decryptToTemp(attachment, onProgress)
                if (file != null && Desktop.isDesktopSupported()) {
                    // If no desktop handler is available or opening fails, nothing is reported;
                    // onDone still fires.
                    runCatching { Desktop.getDesktop().open(file) }
                }
            } finally {
                // This runs in finally so the UI always leaves its loading state, even after an
                // exception.
                onDone?.invoke()
            }
        }
    }

    /**
     * Télécharge/déchiffre la pièce jointe **sans** l'ouvrir, et restitue le fichier
     * temporaire (ou `null` si échec) via [onReady]. Exécuté hors du thread UI.
     */
    fun load(
        attachment: FileAttachment,
        onProgress: ((Float, String) -> Unit)? = null,
        onReady: (File?) -> Unit,
    ) {
        // onReady is called on this worker thread, not the UI thread.
        thread(name = "load-attachment") { onReady(decryptToTemp(attachment, onProgress)) }
    }

    /**
     * Exporte la pièce jointe déchiffrée vers [dest]. Réutilise le cache `.enc`.
     * Retourne `true` au succès.
     */
    fun exportTo(
        attachment: FileAttachment,
        dest: File,
        onProgress: ((Float, String) -> Unit)? = null,
    ): Boolean {
        // A missing cache entry is downloaded first, exactly as in open.
        val enc = ensureEncryptedCached(attachment, onProgress) ?: return false
        return runCatching {
            FileCrypto.decrypt(enc, dest, attachment.key, attachment.iv)
            true
        }.getOrElse { e ->
            System.err.println("export attachment failed: ${e.message}")
            false
        }
    }

    /**
     * Supprime la copie locale (cache) de la pièce jointe. Sans effet si elle n'est pas
     * en cache. L'aperçu renverra alors à un nouveau téléchargement.
     */
    fun purgeCache(attachment: FileAttachment) {
        if (attachment.fileId.isBlank()) return
        // A blank fileId is rejected above, and encFile refuses ids that resolve outside the
        // cache.
        runCatching { encFile(filesDir(), attachment.fileId)?.delete() }
    }

    /** Taille totale (octets) des fichiers déjà téléchargés dans le cache. */
    fun downloadedSizeBytes(): Long =
        filesDir().listFiles()?.sumOf { it.length() } ?: 0L

    /** Supprime tous les fichiers téléchargés du cache. */
    fun clearDownloaded() {
        // listFiles returns null when the directory does not exist, which makes this a no-op.
        filesDir().listFiles()?.forEach { runCatching { it.delete() } }
    }
}
