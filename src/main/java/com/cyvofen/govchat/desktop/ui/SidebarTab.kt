/*
 * Sidebar tabs, each labelled once from S when the enum first initializes.
 */
package com.cyvofen.govchat.desktop.ui

import com.cyvofen.govchat.desktop.i18n.S

enum class SidebarTab(val label: String) {
    CHAT(S.sidebar_tab_chat),
    GROUPS(S.share_target_section_groups),
    CALLS(S.calls_tab_title),
    CONTACTS(S.contacts_tab_title);
}
