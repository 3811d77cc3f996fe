package com.cyvofen.govchat.desktop.provisioning

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.cyvofen.govchat.desktop.RuntimeEnv
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.i18n.S
import java.io.File
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Stockage chiffré de la session avec dérivation de passphrase (PBKDF2).
 * Le répertoire dépend de [RuntimeEnv].
 *
 * ## Fichiers
 * - **`session.db`** : base chiffrée (la clé `session` contient la [PersistedSession] en JSON ;
 *   illisible sans la passphrase dérivée).
 * - **`meta.json`** : métadonnées **en clair** pour les écrans Unlock / reset
 *   ([StoreMeta] : sel Base64, [StoreSecurityMode], horodatage, longueur PIN optionnelle).
 *
 * ## Variable d’environnement `OMNIIASEC_HOME`
 * Si elle est définie et non vide, le répertoire racine du coffre est **ce chemin uniquement**.
 * Sinon : `<user.home>/.omniiasec` (release packagée) ou `<user.home>/.omniiasec-dev`.
 */
object SessionStore {

    private const val DB_FILE_NAME = "session.db"
    private const val META_FILE_NAME = "meta.json"

    /** Clé `kv` unique : sérialisation JSON de [PersistedSession]. */
    private const val SESSION_KEY = "session"
    private const val SALT_LENGTH_BYTES = 16
    private const val PBKDF2_ITERATIONS = 256_000
    private const val DERIVED_KEY_LENGTH_BITS = 256

    private val gson = Gson()

    /** Métadonnées sérialisées en clair — sel + mode de sécurité + timestamps. */
    private data class StoreMeta(
        @SerializedName("saltB64") val saltB64: String,
        @SerializedName("securityMode") val securityMode: String,
        @SerializedName("createdAtMs") val createdAtMs: Long,
        /** Nombre de chiffres du PIN si [securityMode] == PIN ; null pour mot de passe. */
        @SerializedName("pinLength") val pinLength: Int? = null,
    )

    fun hasSession(): Boolean {
        val dir = resolveStoreDir()
        return File(dir, DB_FILE_NAME).isFile && File(dir, META_FILE_NAME).isFile
    }

    /** Retourne quel mode de sécurité a été utilisé à la création (PIN vs password), ou null si aucun coffre. */
    fun readSecurityMode(): StoreSecurityMode? {
        val meta = readMeta() ?: return null
        // An unrecognised mode string gives null rather than an exception.
        return runCatching { StoreSecurityMode.valueOf(meta.securityMode) }.getOrNull()
    }

    /** Nombre de chiffres du PIN, ou null si le coffre utilise un mot de passe. */
    fun readPinLength(): Int? = readMeta()?.pinLength?.takeIf { it > 0 }

    /** Taille de la base chiffrée (octets) ; 0 si absente. */
    fun dbSizeBytes(): Long {
        val f = File(resolveStoreDir(), DB_FILE_NAME)
        return if (f.isFile) f.length() else 0L
    }

    /**
     * Déchiffre et relit la session, puis referme la base. La passphrase est PBKDF2-dérivée à partir de
     * [passphrase] + le sel de `meta.json`.
     */
    fun load(passphrase: String): LoadResult =
        when (val r = unlock(passphrase)) {
            is UnlockResult.Success -> {
                // load only needs the session, so the handle from unlock is closed right away.
                r.db.close()
                LoadResult.Success(r.session)
            }
            is UnlockResult.Failure -> LoadResult.Failure(r.message, r.cause)
        }

    /**
     * Déchiffre et **retourne la [DesktopSecureDb] ouverte**.
     * L'appelant est responsable de `db.close()` en fin de vie.
     */
    fun unlock(passphrase: String): UnlockResult {
        // A blank passphrase is a programming error and throws; it is not reported as a Failure.
        require(passphrase.isNotBlank()) { "passphrase blank" }
        val storeRoot = resolveStoreDir()
        val dbPath = File(storeRoot, DB_FILE_NAME).absolutePath
        val meta = readMeta()
            ?: return UnlockResult.Failure(
                S.unlock_vault_not_found,
                IllegalStateException("meta missing"),
            )
        var opened: DesktopSecureDb? = null
        return try {
            // The salt must be the one written by persist; a different salt derives a different
            // key even for the right passphrase.
            val salt = java.util.Base64.getDecoder().decode(meta.saltB64)
            val storePassphrase = derivePassphrase(passphrase, salt)
            val db = DesktopSecureDb.open(dbPath, storePassphrase).also { opened = it }
            val raw = db.kvGet(SESSION_KEY)
            // The database opened, but without the session row nothing can be returned; closing
            // here avoids leaking the handle on this early return.
            if (raw == null) {
                db.close()
                return UnlockResult.Failure(
                    S.unlock_vault_corrupted,
                    IllegalStateException("session row missing"),
                )
            }
            val persisted = gson.fromJson(raw, PersistedSession::class.java)
            // The database stays open on success; every other path either closes it or never
            // opened it.
            UnlockResult.Success(persisted, db)
        } catch (t: Throwable) {
            opened?.close()
            // A null message becomes an empty string, which matches no marker and so maps to a
            // corrupted vault.
            val msg = t.message.orEmpty().lowercase()
            // Ces messages signalent une clé de déchiffrement incorrecte
            val isStructuralCorruption = listOf("not a database", "notadb", "encrypted", "file is not")
                .any { msg.contains(it) }
            val mapped = when {
                // Compares against the enum name as stored in meta.json; an unknown mode falls
                // through to the password message.
                isStructuralCorruption && meta.securityMode == "PIN" -> S.unlock_pin_wrong
                isStructuralCorruption -> S.unlock_password_wrong
                else -> S.unlock_vault_corrupted
            }
            UnlockResult.Failure(mapped, t)
        }
    }

    /**
     * Met à jour uniquement le jeton de session dans le coffre ouvert.
     * La base reste identifiée par [DesktopSecureDb] fourni.
     */
    fun updateSessionToken(db: DesktopSecureDb, nouveauJeton: String): Boolean =
        try {
            val raw = db.kvGet(SESSION_KEY) ?: return false
            // Gson returns null for an empty or "null" JSON string, which counts as a failed
            // update rather than writing a session with no fields.
            val current = gson.fromJson(raw, PersistedSession::class.java) ?: return false
            db.kvPut(SESSION_KEY, gson.toJson(current.copy(sessionToken = nouveauJeton)))
            true
        } catch (t: Throwable) {
            false
        }

    /** Supprime le coffre + meta.json. */
    fun reset() {
        val dir = resolveStoreDir()
        // Deletion results are ignored; a file that cannot be deleted stays in place without any
        // error being raised.
        File(dir, DB_FILE_NAME).delete()
        File(dir, META_FILE_NAME).delete()
    }

    /** Chiffre **[session]** avec une clé dérivée de [passphrase] + sel aléatoire ; écrit **`session.db`** + **`meta.json`**. */
    fun persist(
        session: PersistedSession,
        passphrase: String,
        mode: StoreSecurityMode,
        pinLength: Int? = null,
    ): PersistResult {
        require(passphrase.isNotBlank()) { "passphrase blank" }
        val storeRoot = resolveStoreDir()
        storeRoot.mkdirs()
        val dbPath = File(storeRoot, DB_FILE_NAME).absolutePath
        val meta = File(storeRoot, META_FILE_NAME)
        return runCatching {
            // A fresh salt on every persist means a new session.db key each time, so meta.json
            // must be rewritten to match.
            val salt = ByteArray(SALT_LENGTH_BYTES).also { SecureRandom().nextBytes(it) }
            val storePassphrase = derivePassphrase(passphrase, salt)
            val db = DesktopSecureDb.open(dbPath, storePassphrase)
            // session.db is written before meta.json; if the meta write fails, the database holds
            // a key no stored salt can rebuild, and hasSession reports false until both files
            // exist. The database is closed even when the write fails.
            try { db.kvPut(SESSION_KEY, gson.toJson(session)) } finally { db.close() }

            val saltB64 = java.util.Base64.getEncoder().encodeToString(salt)
            val sidecar = StoreMeta(
                saltB64 = saltB64,
                securityMode = mode.name,
                createdAtMs = System.currentTimeMillis(),
                pinLength = if (mode == StoreSecurityMode.PIN) pinLength else null,
            )
            meta.writeText(gson.toJson(sidecar))
            PersistResult.Success(storePath = dbPath, metaPath = meta.absolutePath)
        }.getOrElse { t ->
            PersistResult.Failure("persist failed: ${t.message}", t)
        }
    }

    private fun readMeta(): StoreMeta? {
        val meta = File(resolveStoreDir(), META_FILE_NAME)
        if (!meta.isFile) return null
        // Missing, unreadable or malformed meta.json all yield null, and callers treat that as no
        // vault.
        return runCatching { gson.fromJson(meta.readText(), StoreMeta::class.java) }.getOrNull()
    }

    /**
     * Dérive une passphrase de 256 bits depuis le [passphrase] utilisateur via PBKDF2-HMAC-SHA256
     * (256 000 itérations). Le résultat est encodé Base64.
     */
    private fun derivePassphrase(passphrase: String, salt: ByteArray): String {
        val spec = PBEKeySpec(
            passphrase.toCharArray(),
            salt,
            PBKDF2_ITERATIONS,
            DERIVED_KEY_LENGTH_BITS,
        )
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val secret = factory.generateSecret(spec)
        val bytes = secret.encoded
        // 256 bits give 32 bytes, which encode to a 44-character Base64 string used as the
        // database passphrase.
        return java.util.Base64.getEncoder().encodeToString(bytes)
    }

    /** Dossier racine du stockage : **`OMNIIASEC_HOME`** si défini (sans suffixe) ; sinon **`<user.home>/.omniiasec`** ou **`<user.home>/.omniiasec-dev`**. */
    private fun resolveStoreDir(): File {
        // A blank value counts as unset, so the default directory under user.home is used.
        val override = System.getenv("OMNIIASEC_HOME")?.takeIf { it.isNotBlank() }
        if (override != null) {
            return File(override)
        }
        val suffix = if (RuntimeEnv.packagedRelease) ".omniiasec" else ".omniiasec-dev"
        val home = System.getProperty("user.home")
        return File(home, suffix)
    }
}
