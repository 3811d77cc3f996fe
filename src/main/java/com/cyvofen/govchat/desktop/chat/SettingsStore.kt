package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Préférences utilisateur persistées dans la table `kv` : accusés de lecture, indicateur
 * « je tape… », délai d'auto-verrouillage et minuteur global des messages éphémères.
 */
class SettingsStore(private val db: DesktopSecureDb) {

    /** [autoLockMinutes] 0 = jamais ; [globalTtlMs] 0 = désactivé. */
    data class Settings(
        val readReceipts: Boolean = true,
        val typingIndicator: Boolean = true,
        val autoLockMinutes: Int = 0,
        val globalTtlMs: Long = 0L,
    )

    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    /** Réglages en vigueur. */
    val current: Settings get() = _settings.value

    fun setReadReceipts(value: Boolean) = save(KEY_READ_RECEIPTS, value.toString()) { it.copy(readReceipts = value) }

    fun setTypingIndicator(value: Boolean) = save(KEY_TYPING, value.toString()) { it.copy(typingIndicator = value) }

    fun setAutoLockMinutes(value: Int) = save(KEY_AUTOLOCK, value.toString()) { it.copy(autoLockMinutes = value) }

    fun setGlobalTtl(ttlMs: Long) = save(KEY_GLOBAL_TTL, ttlMs.toString()) { it.copy(globalTtlMs = ttlMs) }

    private fun save(key: String, value: String, change: (Settings) -> Settings) {
        db.kvPut(key, value)
        _settings.value = change(_settings.value)
    }

    private fun load(): Settings {
        val d = Settings()
        return Settings(
            readReceipts = db.kvGet(KEY_READ_RECEIPTS)?.toBooleanStrictOrNull() ?: d.readReceipts,
            typingIndicator = db.kvGet(KEY_TYPING)?.toBooleanStrictOrNull() ?: d.typingIndicator,
            autoLockMinutes = db.kvGet(KEY_AUTOLOCK)?.toIntOrNull() ?: d.autoLockMinutes,
            globalTtlMs = db.kvGet(KEY_GLOBAL_TTL)?.toLongOrNull() ?: d.globalTtlMs,
        )
    }

    private companion object {
        const val KEY_READ_RECEIPTS = "settings_read_receipts"
        const val KEY_TYPING = "settings_typing_indicator"
        const val KEY_AUTOLOCK = "settings_autolock_minutes"
        const val KEY_GLOBAL_TTL = "settings_global_ttl_ms"
    }
}
