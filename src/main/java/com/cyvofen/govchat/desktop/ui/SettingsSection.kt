/*
 * Settings sections as an enum, each pairing a label from S with a Material icon, in declaration
 * order.
 */
package com.cyvofen.govchat.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Storage
import androidx.compose.ui.graphics.vector.ImageVector

import com.cyvofen.govchat.desktop.i18n.S

/**
 * Each label is read from S once, at enum initialization; later changes in S are not reflected.
 */
enum class SettingsSection(val label: String, val icon: ImageVector) {
    PROFIL(S.settings_section_profile, Icons.Default.Person),
    SECURITE(S.settings_section_security, Icons.Default.Lock),
    CONFIDENTIALITE(S.settings_section_privacy, Icons.Default.Shield),
    STOCKAGE(S.settings_section_storage, Icons.Default.Storage),
    A_PROPOS(S.settings_about, Icons.Default.Info),
}
